package com.github.brilenex.android.topsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Stand-in for the top-sheet library's TopSheetDialog (only its R$ classes are in the tree): a
 * dialog whose content sits in the design_top_sheet frame of the library's top_sheet_dialog layout
 * and slides in from the top; a touch outside the sheet cancels it.
 */
public class TopSheetDialog extends AppCompatDialog {

    public TopSheetDialog(Context context) {
        super(context, R$style.Theme_Design_TopSheetDialog);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // Only layout ids are wrapped here. The library also wraps views passed directly and lets
        // users drag the sheet shut.
        super.setContentView(wrapInTopSheet(getLayoutInflater().inflate(layoutResId, null, false)));
    }

    private View wrapInTopSheet(View content) {
        View frame = View.inflate(getContext(), R$layout.top_sheet_dialog, null);
        FrameLayout sheet = frame.findViewById(R$id.design_top_sheet);
        sheet.addView(content);
        frame.findViewById(R$id.top_sheet_touch_outside).setOnClickListener(v -> {
            if (isShowing()) {
                cancel();
            }
        });
        return frame;
    }

    @Override
    protected void onStart() {
        super.onStart();
        View sheet = findViewById(R$id.design_top_sheet);
        if (sheet != null) {
            Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
            slide.setDuration(250);
            sheet.startAnimation(slide);
        }
    }
}
