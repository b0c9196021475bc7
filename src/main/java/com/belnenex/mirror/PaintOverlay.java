package com.belnenex.mirror;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.belnenex.api.utils.ResourceUtils;
import com.belnenex.client.view.MultiPaintView;

/**
 * Floating paint toolbar drawn over other apps. penMode true means the toolbar is collapsed, so
 * the next pen click expands it to a full-screen drawing surface.
 */
public final class PaintOverlay implements View.OnClickListener {
    private Context context;
    private boolean saveRequested;
    private boolean penMode;
    private View rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View penButton;
    private View changeColorButton;
    private View saveButton;
    private View redButton;
    private View whiteButton;
    private View blackButton;
    private View yellowButton;
    private View blueButton;
    private boolean attached;
    private int currentColor;
    private MultiPaintView paintView;

    public PaintOverlay(Context ctx) {
        this.context = ctx;
        this.windowManager = (WindowManager) this.context.getSystemService("window");
        this.rootView = View.inflate(this.context, lookupResource("layout", "belnenex_layout_paint"), null);
        this.penButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_pen"));
        this.penButton.setOnClickListener(this);
        this.changeColorButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_change_color"));
        this.changeColorButton.setOnClickListener(this);
        this.saveButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_save"));
        this.saveButton.setOnClickListener(this);
        // 8 is View.GONE and 0 is View.VISIBLE throughout this class.
        this.saveButton.setVisibility(8);
        this.redButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_red"));
        this.redButton.setOnClickListener(this);
        this.whiteButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_white"));
        this.whiteButton.setOnClickListener(this);
        this.blackButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_black"));
        this.blackButton.setOnClickListener(this);
        this.yellowButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_yellow"));
        this.yellowButton.setOnClickListener(this);
        this.blueButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_blue"));
        this.blueButton.setOnClickListener(this);
        this.paintView = (MultiPaintView) this.rootView.findViewById(lookupResource("id", "belnenex_view_paint"));
        this.layoutParams = new WindowManager.LayoutParams();
        this.showCollapsed();
    }

    private int lookupResource(String type, String name) {
        int id = ResourceUtils.getResourceId(this.context, type, name);
        return id;
    }

    private void hideColorButtons() {
        this.redButton.setVisibility(8);
        this.whiteButton.setVisibility(8);
        this.blackButton.setVisibility(8);
        this.yellowButton.setVisibility(8);
        this.blueButton.setVisibility(8);
    }

    // Shrinks the overlay to the toolbar only and hides the drawing surface.
    private void showCollapsed() {
        this.penMode = true;
        // API 19 and up uses TYPE_TOAST (2005); older versions use TYPE_SYSTEM_ALERT (2003).
        if (Build.VERSION.SDK_INT >= 19) {
            this.layoutParams.type = 2005;
        } else {
            this.layoutParams.type = 2003;
        }
        // 40 is FLAG_NOT_FOCUSABLE (8) | FLAG_NOT_TOUCH_MODAL (32), so keys and touches outside
        // the overlay reach the apps below.
        this.layoutParams.flags = 40;
        this.layoutParams.format = 1;
        // -2 is WRAP_CONTENT. Gravity 53 is TOP (48) | RIGHT (5), which pins the toolbar to the
        // right edge, 80 px down.
        this.layoutParams.width = -2;
        this.layoutParams.height = -2;
        this.layoutParams.y = 80;
        this.layoutParams.gravity = 53;
        this.paintView.setVisibility(8);
        // A view may be added only once, so later layout changes go through updateViewLayout,
        // tracked by attached.
        if (!this.attached) {
            this.windowManager.addView(this.rootView, this.layoutParams);
        } else {
            this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
        }
        this.attached = true;
    }

    public final void dismiss() {
        this.windowManager.removeView(this.rootView);
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        boolean needSetColor = false;
        // Resource IDs are resolved by name at runtime and are not compile-time constants, so they
        // are compared with if/else instead of a switch.
        if (id == lookupResource("id", "belnenex_btn_paint_pen")) {
            if (this.penMode) {
                // Expand to full screen and start drawing in red.
                this.currentColor = -65536;
                this.paintView.setColor(this.currentColor);
                this.penMode = false;
                if (Build.VERSION.SDK_INT >= 19) {
                    this.layoutParams.type = 2005;
                } else {
                    this.layoutParams.type = 2003;
                }
                this.layoutParams.flags = 40;
                this.layoutParams.format = 1;
                // -1 is MATCH_PARENT, so the paint surface covers the whole screen.
                this.layoutParams.width = -1;
                this.layoutParams.height = -1;
                this.layoutParams.gravity = 53;
                this.paintView.setVisibility(0);
                if (!this.attached) {
                    this.windowManager.addView(this.rootView, this.layoutParams);
                } else {
                    this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
                }
                this.attached = true;
                this.penButton.setBackgroundResource(lookupResource("drawable", "belnenex_ic_close"));
                this.changeColorButton.setVisibility(0);
            } else {
                // Strokes are cleared before collapsing, so a drawing does not survive closing the
                // pen.
                this.paintView.clearPaint();
                showCollapsed();
                this.penButton.setBackgroundResource(lookupResource("drawable", "belnenex_ic_open"));
                this.changeColorButton.setVisibility(8);
                hideColorButtons();
            }
        } else if (id == lookupResource("id", "belnenex_btn_paint_change_color")) {
            this.redButton.setVisibility(0);
            this.whiteButton.setVisibility(0);
            this.blackButton.setVisibility(0);
            this.yellowButton.setVisibility(0);
            this.blueButton.setVisibility(0);
            // The change-color button hides while the palette is open and comes back once a color
            // is picked.
            v.setVisibility(8);
        } else if (id == lookupResource("id", "belnenex_btn_paint_save")) {
            this.saveRequested = true;
        } else if (id == lookupResource("id", "belnenex_btn_paint_red")) {
            needSetColor = true;
            this.currentColor = -65536;
        } else if (id == lookupResource("id", "belnenex_btn_paint_white")) {
            needSetColor = true;
            this.currentColor = -1;
        } else if (id == lookupResource("id", "belnenex_btn_paint_black")) {
            needSetColor = true;
            this.currentColor = -16777216;
        } else if (id == lookupResource("id", "belnenex_btn_paint_yellow")) {
            needSetColor = true;
            this.currentColor = -3840;
        } else if (id == lookupResource("id", "belnenex_btn_paint_blue")) {
            needSetColor = true;
            this.currentColor = -16727297;
        }
        // Picking a color closes the palette and restores the change-color button.
        if (needSetColor) {
            this.paintView.setColor(this.currentColor);
            this.penButton.setBackgroundResource(lookupResource("drawable", "belnenex_ic_close"));
            hideColorButtons();
            this.changeColorButton.setVisibility(0);
        }
    }
}
