/*
 * Binds each FileInfo of a caller-owned list to one row: name, a time picked from two fields and
 * reformatted, a size text, a length for videos only, a thumbnail from one of two loaders and a
 * select toggle. The adapter never changes the list or the selection itself; both clicks go to the
 * listener, which must update the beans and call notify. Because rows are recycled, every bind
 * sets each view and both click handlers again, so no row keeps what it showed for an earlier
 * entry.
 */
package com.dalrivo.smarthelmet.widget.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;

import org.mom.imageloader.core.ImageLoader;
import org.mom.imageloader.core.model.UriInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of a file list: thumbnail, name, time, size (and length for videos) and a select toggle.
 * The list is the fragment's own live list; it changes it and calls notify.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(FileInfo fileInfo);

        void onItemSelectedClick(FileInfo fileInfo);
    }

    private final Context context;
    private final ArrayList<FileInfo> data;
    /** "FILE_FROM_DEVICE": thumbnails come from the camera (ImageLoader); otherwise from the local file. */
    private final String fileFrom;
    /**
     * May be null or replaced at any time; it is read only when a row is clicked, so a listener
     * set after binding still gets the clicks.
     */
    private OnItemClickListener onItemClickListener;

    public FileListAdapter(Context context, ArrayList<FileInfo> data, String fileFrom) {
        this.context = context;
        this.data = data;
        this.fileFrom = fileFrom;
    }

    /** Rows appear without an animation; the list asks for none (false). */
    public void openLoadAnimation(boolean open) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_file_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The list is read directly, so it must not shrink without a notify call, or this get
        // throws for a position that no longer exists.
        final FileInfo fileInfo = data.get(position);

        holder.nameTv.setText(fileInfo.getName());
        // The create time wins; only when it is null or empty is the end time shown, e.g. create
        // "" and end "20240102030405" shows "2024-01-02 03:04:05".
        holder.timeTv.setText(formatTime(TextUtils.isEmpty(fileInfo.getCreateTime()) ? fileInfo.getFileEndTime() : fileInfo.getCreateTime()));
        // The byte count becomes a short text with a unit in the context's locale.
        holder.sizeTv.setText(Formatter.formatFileSize(context, fileInfo.getSize()));
        // A video with length 0 or less, and every photo, hides the field, so a recycled row never
        // keeps an earlier video's length.
        if (fileInfo.isVideo() && fileInfo.getDuration() > 0) {
            holder.durationTv.setText(Constants.getTimeFormatValue(fileInfo.getDuration()));
            holder.durationTv.setVisibility(View.VISIBLE);
        } else {
            holder.durationTv.setVisibility(View.GONE);
        }
        bindThumb(holder.thumbIv, fileInfo);

        // The toggle only mirrors the bean's flag; flipping it is up to the listener.
        holder.selectIv.setSelected(fileInfo.isSelected());
        // Handlers are set on every bind because each captures this row's entry; a recycled holder
        // would otherwise report the entry it showed before.
        holder.selectIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemSelectedClick(fileInfo);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(fileInfo);
                }
            }
        });
    }

    /**
     * Device entries show the image cached under their key, or the placeholder until a video's
     * cover is decoded or a photo is fetched from the camera; local entries are loaded from the file.
     */
    private void bindThumb(ImageView thumbIv, FileInfo fileInfo) {
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            UriInfo uriInfo = new UriInfo();
            // The key from generateKey is what ImageLoader looks up in its cache, so an entry
            // shows a stored image only if it was stored under this same key.
            uriInfo.setKey(fileInfo.generateKey());
            // Photos also get a camera URL on port 8080 built from the client's address and the
            // entry's path; videos get only the key.
            if (!fileInfo.isVideo()) {
                uriInfo.setUrl(ApiUtil.formatUrl(ClientManager.getClient().getAddress(), 8080, fileInfo.getPath()));
            }
            // The placeholder is set before loading so a recycled row does not flash the previous
            // entry's thumbnail while the new one loads.
            thumbIv.setImageResource(R.mipmap.icon_file_list_display);
            ImageLoader.getInstance().displayImage(thumbIv, uriInfo);
        } else {
            // Local entries are read from the file path; a missing or unreadable file shows the
            // same placeholder image as an error.
            Glide.with(context)
                    .load(new File(fileInfo.getPath()))
                    .placeholder(R.mipmap.icon_file_list_display)
                    .error(R.mipmap.icon_file_list_display)
                    .centerCrop()
                    .into(thumbIv);
        }
    }

    /** "20240102030405" becomes "2024-01-02 03:04:05"; other text is shown as it is. */
    private static String formatTime(String time) {
        // Null or empty text gives an empty label rather than a parse attempt.
        if (TextUtils.isEmpty(time)) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // Non-lenient parsing rejects out-of-range fields, e.g. "20241301000000" has month 13,
            // fails, and is shown unchanged instead of rolling over into the next year.
            in.setLenient(false);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(in.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Holds the six child views found once per inflated row, so binding does no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbIv;
        final TextView durationTv;
        final TextView nameTv;
        final TextView timeTv;
        final TextView sizeTv;
        final ImageView selectIv;

        ViewHolder(View itemView) {
            super(itemView);
            thumbIv = itemView.findViewById(R.id.iv_file_thumb);
            durationTv = itemView.findViewById(R.id.tv_file_duration);
            nameTv = itemView.findViewById(R.id.tv_file_name);
            timeTv = itemView.findViewById(R.id.tv_file_time);
            sizeTv = itemView.findViewById(R.id.tv_file_size);
            selectIv = itemView.findViewById(R.id.iv_file_select);
        }
    }
}
