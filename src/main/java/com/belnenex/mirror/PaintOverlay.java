/*
 * Shows a paint toolbar as a window over other apps and switches it between a collapsed toolbar
 * and a full-screen drawing surface backed by MultiPaintView. The constructor inflates the layout,
 * wires the buttons to this listener and calls showCollapsed, which adds the window at once.
 * onClick routes each tap by resolved resource id. The pen button expands or collapses the
 * overlay, the change-color button reveals the color swatches, and a swatch sets the paint color
 * and hides them again. Both modes change one shared LayoutParams in place, and the attached flag
 * picks addView for the first display and updateViewLayout afterwards.
 */
package com.belnenex.mirror;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.belnenex.api.utils.ResourceUtils;
import com.belnenex.client.view.MultiPaintView;

/**
 * Floating paint toolbar drawn over other apps. While it is collapsed, the next pen click expands
 * it to a full-screen drawing surface.
 */
public final class PaintOverlay implements View.OnClickListener {
    private Context context;
    private boolean saveRequested;
    /**
     * True while only the toolbar shows; the pen button reads it to decide whether to expand or
     * collapse.
     */
    private boolean collapsed;
    private View rootView;
    private WindowManager windowManager;
    /**
     * A single instance, rewritten in place by showCollapsed and by the expand branch of onClick,
     * then handed to the window manager.
     */
    private WindowManager.LayoutParams layoutParams;
    private View penButton;
    private View changeColorButton;
    private View saveButton;
    private View redButton;
    private View whiteButton;
    private View blackButton;
    private View yellowButton;
    private View blueButton;
    /**
     * Set once rootView has been added to the window manager, so later mode changes relayout the
     * existing window instead of adding the view a second time.
     */
    private boolean attached;
    /**
     * The color last passed to paintView; it is reset to red every time the overlay expands.
     */
    private int currentColor;
    private MultiPaintView paintView;

    public PaintOverlay(Context ctx) {
        this.context = ctx;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Views are looked up by resource name; if the layout lacks one of these ids, findViewById
        // returns null and the call made on it next throws.
        this.rootView = View.inflate(this.context, lookupResource("layout", "belnenex_layout_paint"), null);
        this.penButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_pen"));
        this.penButton.setOnClickListener(this);
        this.changeColorButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_change_color"));
        this.changeColorButton.setOnClickListener(this);
        this.saveButton = this.rootView.findViewById(lookupResource("id", "belnenex_btn_paint_save"));
        this.saveButton.setOnClickListener(this);
        this.saveButton.setVisibility(View.GONE);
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
        // The drawing surface stays hidden until the pen button expands the overlay.
        this.paintView = (MultiPaintView) this.rootView.findViewById(lookupResource("id", "belnenex_view_paint"));
        this.layoutParams = new WindowManager.LayoutParams();
        // Attaches the window right away, so constructing a PaintOverlay already puts the toolbar
        // on screen.
        this.showCollapsed();
    }

    /**
     * Resolves an id by type and name at run time through ResourceUtils; onClick calls it on every
     * tap to identify the clicked view.
     */
    private int lookupResource(String type, String name) {
        return ResourceUtils.getResourceId(this.context, type, name);
    }

    /**
     * Used both after a color is picked and when the overlay collapses, so the palette never stays
     * open across modes.
     */
    private void hideColorButtons() {
        this.redButton.setVisibility(View.GONE);
        this.whiteButton.setVisibility(View.GONE);
        this.blackButton.setVisibility(View.GONE);
        this.yellowButton.setVisibility(View.GONE);
        this.blueButton.setVisibility(View.GONE);
    }

    // Shrinks the overlay to the toolbar only and hides the drawing surface.
    private void showCollapsed() {
        this.collapsed = true;
        // The window type depends on the API level; the expand branch in onClick makes the same
        // choice, so both modes use one type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Keys and touches outside the overlay reach the apps below.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        this.layoutParams.format = PixelFormat.RGBA_8888;
        // Pins the toolbar to the right edge, 80 px down.
        this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.y = 80;
        this.layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        this.paintView.setVisibility(View.GONE);
        // The first call, from the constructor, adds the window; every later call only relayouts
        // it.
        if (!this.attached) {
            this.windowManager.addView(this.rootView, this.layoutParams);
        } else {
            this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
        }
        this.attached = true;
    }

    public void dismiss() {
        this.windowManager.removeView(this.rootView);
    }

    @Override
    public void onClick(View v) {
        // Each branch compares against an id resolved by name, so the first match wins and a view
        // with any other id changes nothing.
        int id = v.getId();
        boolean needSetColor = false;
        if (id == lookupResource("id", "belnenex_btn_paint_pen")) {
            // The pen acts as a toggle: it expands when collapsed, and otherwise wipes the drawing
            // and collapses.
            if (this.collapsed) {
                // Expand to full screen and start drawing in red.
                this.currentColor = Color.RED;
                this.paintView.setColor(this.currentColor);
                this.collapsed = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                this.layoutParams.format = PixelFormat.RGBA_8888;
                // The paint surface covers the whole screen.
                this.layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                this.layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                this.layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                this.paintView.setVisibility(View.VISIBLE);
                if (!this.attached) {
                    this.windowManager.addView(this.rootView, this.layoutParams);
                } else {
                    this.windowManager.updateViewLayout(this.rootView, this.layoutParams);
                }
                this.attached = true;
                this.penButton.setBackgroundResource(lookupResource("drawable", "belnenex_ic_close"));
                this.changeColorButton.setVisibility(View.VISIBLE);
            } else {
                // Clearing before collapsing means each later expansion starts on an empty canvas.
                this.paintView.clearPaint();
                showCollapsed();
                this.penButton.setBackgroundResource(lookupResource("drawable", "belnenex_ic_open"));
                this.changeColorButton.setVisibility(View.GONE);
                hideColorButtons();
            }
        } else if (id == lookupResource("id", "belnenex_btn_paint_change_color")) {
            // Reveals the palette and hides the tapped change-color button itself, so only the
            // palette or that button is on screen at a time.
            this.redButton.setVisibility(View.VISIBLE);
            this.whiteButton.setVisibility(View.VISIBLE);
            this.blackButton.setVisibility(View.VISIBLE);
            this.yellowButton.setVisibility(View.VISIBLE);
            this.blueButton.setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);
        } else if (id == lookupResource("id", "belnenex_btn_paint_save")) {
            this.saveRequested = true;
        } else if (id == lookupResource("id", "belnenex_btn_paint_red")) {
            needSetColor = true;
            this.currentColor = Color.RED;
        } else if (id == lookupResource("id", "belnenex_btn_paint_white")) {
            needSetColor = true;
            this.currentColor = Color.WHITE;
        } else if (id == lookupResource("id", "belnenex_btn_paint_black")) {
            needSetColor = true;
            this.currentColor = Color.BLACK;
        } else if (id == lookupResource("id", "belnenex_btn_paint_yellow")) {
            needSetColor = true;
            this.currentColor = 0xFFFFF100;
        } else if (id == lookupResource("id", "belnenex_btn_paint_blue")) {
            needSetColor = true;
            this.currentColor = 0xFF00C2FF;
        }
        // Shared tail for all five swatches. For example, tapping white sets currentColor to
        // Color.WHITE, applies it to paintView, hides the palette and brings back the change-color
        // button.
        if (needSetColor) {
            this.paintView.setColor(this.currentColor);
            this.penButton.setBackgroundResource(lookupResource("drawable", "belnenex_ic_close"));
            hideColorButtons();
            this.changeColorButton.setVisibility(View.VISIBLE);
        }
    }
}
