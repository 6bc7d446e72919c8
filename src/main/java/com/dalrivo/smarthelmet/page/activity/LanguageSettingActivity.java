/*
 * Shows a two-row language picker for Chinese ("zh") and English ("en"), with a check image on the
 * current choice. initView reads the saved code from SpUtil under "language", falling back to "zh"
 * when nothing is stored, and shows the matching check. A tap on a row marks it, applies the code
 * through switchLanguage, saves it, and opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP; the back
 * icon just closes the screen.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

public class LanguageSettingActivity extends BaseActivity implements View.OnClickListener{

    private ImageView iv_cn_selected;
    private ImageView iv_en_selected;

    /**
     * Current language code; stays "zh" when no saved value exists.
     */
    private String language = "zh";

    @Override
    protected int getContentViewId() {
        return R.layout.activity_language_setting;
    }

    @Override
    protected void initView() {
        super.initView();
        // titleTv and backIv come from BaseActivity and are only touched after super.initView()
        // has run.
        this.titleTv.setText(getString(R.string.language_setting));
        this.backIv.setImageDrawable(getDrawable(R.mipmap.userinfo_back));
        this.backIv.setOnClickListener(this);
        iv_cn_selected = findViewById(R.id.iv_cn_selected);
        iv_en_selected = findViewById(R.id.iv_en_selected);
        findViewById(R.id.item_cn).setOnClickListener(this);
        findViewById(R.id.item_en).setOnClickListener(this);

        String saved_language = SpUtil.getString("language");
        if(!TextUtils.isEmpty(saved_language)){
            language = saved_language;
        }

        // A saved code other than "zh" or "en" matches neither branch, so both check images keep
        // the visibility the layout gives them.
        if("zh".equals(language)){
            iv_en_selected.setVisibility(View.GONE);
            iv_cn_selected.setVisibility(View.VISIBLE);
        }else if("en".equals(language)){
            iv_cn_selected.setVisibility(View.GONE);
            iv_en_selected.setVisibility(View.VISIBLE);
        }


    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_cn:
                language = "zh";
                iv_en_selected.setVisibility(View.GONE);
                iv_cn_selected.setVisibility(View.VISIBLE);
                // The language is applied and saved before MainActivity is opened, so the
                // restarted screen and later launches both see the new code.
                switchLanguage(language);
                SpUtil.putString("language", language);
                Intent intent = new Intent(LanguageSettingActivity.this, MainActivity.class);
                // CLEAR_TOP closes the activities above MainActivity in the task, this picker
                // included, when MainActivity is already there.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;
            case R.id.item_en:
                language = "en";
                iv_cn_selected.setVisibility(View.GONE);
                iv_en_selected.setVisibility(View.VISIBLE);
                switchLanguage(language);
                SpUtil.putString("language", language);
                Intent intent1 = new Intent(LanguageSettingActivity.this, MainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                break;
            // Leaving through the back icon keeps the stored language unchanged.
            case R.id.iv_back:
                this.finish();
                break;
        }
    }
}
