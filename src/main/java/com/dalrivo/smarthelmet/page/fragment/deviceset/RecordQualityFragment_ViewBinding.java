/*
 * Binds the views of an inflated record-quality layout into a fragment's fields and clears them
 * again. The constructor fills each field from the source view, and unbind() nulls those fields
 * and then the held target. After unbind() the binding cannot be used again.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivo.smarthelmet.R;

public class RecordQualityFragment_ViewBinding implements Unbinder {
    /**
     * Held from construction until unbind(); a null here means the bindings were already cleared.
     */
    private RecordQualityFragment target;

    public RecordQualityFragment_ViewBinding(RecordQualityFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when the id is absent from the source or the view is not of
        // the given class. The quoted text names the field in that failure message.
        target.mFrontRadioGroup = Utils.findRequiredViewAsType(source, R.id.record_quality_radio_group, "field 'mFrontRadioGroup'", RadioGroup.class);
        target.mFront1080RadioButton = Utils.findRequiredViewAsType(source, R.id.resolution_1080p, "field 'mFront1080RadioButton'", RadioButton.class);
        target.mFront720RadioButton = Utils.findRequiredViewAsType(source, R.id.resolution_720p, "field 'mFront720RadioButton'", RadioButton.class);
        target.mRearRadioGroup = Utils.findRequiredViewAsType(source, R.id.rear_record_res_radio_group, "field 'mRearRadioGroup'", RadioGroup.class);
        // The rear group has only a 720p button bound, while the front group has both 1080p and
        // 720p.
        target.mRear720RadioButton = Utils.findRequiredViewAsType(source, R.id.rear_resolution_720p, "field 'mRear720RadioButton'", RadioButton.class);
        target.tvFrontCamera = Utils.findRequiredViewAsType(source, R.id.front_camera_name, "field 'tvFrontCamera'", TextView.class);
        target.mRearDeviceName = Utils.findRequiredViewAsType(source, R.id.rear_camera_name, "field 'mRearDeviceName'", TextView.class);
    }

    @Override
    public void unbind() {
        RecordQualityFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is nulled before its fields, so a second unbind() fails at the check above.
        this.target = null;

        target.mFrontRadioGroup = null;
        target.mFront1080RadioButton = null;
        target.mFront720RadioButton = null;
        target.mRearRadioGroup = null;
        target.mRear720RadioButton = null;
        target.tvFrontCamera = null;
        target.mRearDeviceName = null;
    }
}
