package com.lordavex.views.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Tooltips shown beside an anchor view: the content view with an arrow pointing at the anchor,
 * added on top of a root view. Built with ToolTip's fluent methods and shown with show().
 */
public class ToolTipBuilder {

    /**
     * Sides of the anchor that the tooltip can show on, in the order left, top, right, bottom.
     */
    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    public interface ToolTipListener {
        void onToolTipClosed();
    }

    /**
     * Size of the arrow (its base and its depth, in pixels) and the color of the arrow and of a
     * content view that has no background of its own.
     */
    public static class ToolTipStyle {
        private final int arrowWidth;
        private final int arrowHeight;
        private final int color;

        public ToolTipStyle(int arrowWidth, int arrowHeight, int color) {
            this.arrowWidth = arrowWidth;
            this.arrowHeight = arrowHeight;
            this.color = color;
        }
    }

    public static class ToolTip {
        private final Context context;
        private View anchor;
        private int gravity = TOP;
        private View contentView;
        private boolean autoHide;
        private int duration;
        private int margin;
        private ViewGroup rootView;
        private ToolTipStyle style;
        private ToolTipListener listener;

        private LinearLayout container;
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        public ToolTip(Context context) {
            this.context = context;
        }

        /**
         * gravity is the side of the anchor: 0 left, 1 above, 2 right, 3 below.
         */
        public ToolTip withAnchor(View anchor, int gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        public ToolTip withContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public ToolTip withAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
            return this;
        }

        /**
         * Time in milliseconds before an auto-hiding tooltip closes.
         */
        public ToolTip withDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Gap in pixels between the anchor and the arrow tip.
         */
        public ToolTip withMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public ToolTip withRootView(ViewGroup rootView) {
            this.rootView = rootView;
            return this;
        }

        public ToolTip withStyle(ToolTipStyle style) {
            this.style = style;
            return this;
        }

        public ToolTip withListener(ToolTipListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Adds the tooltip to the root view, hidden until the root has laid it out, then places it
         * beside the anchor inside the root's bounds. A tap on it closes it, and so does the end
         * of the duration when it hides itself.
         */
        public void show() {
            if (container != null || rootView == null || anchor == null || contentView == null) {
                return;
            }
            ToolTipStyle toolTipStyle = style != null ? style : new ToolTipStyle(0, 0, 0);
            boolean vertical = gravity == TOP || gravity == BOTTOM;

            container = new LinearLayout(context);
            container.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            container.setGravity(android.view.Gravity.CENTER);

            if (contentView.getBackground() == null) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(toolTipStyle.color);
                background.setCornerRadius(toolTipStyle.arrowHeight / 2f);
                contentView.setBackgroundDrawable(background);
            }
            final ArrowView arrow = new ArrowView(context, gravity, toolTipStyle.color);
            LinearLayout.LayoutParams arrowParams = vertical
                    ? new LinearLayout.LayoutParams(toolTipStyle.arrowWidth, toolTipStyle.arrowHeight)
                    : new LinearLayout.LayoutParams(toolTipStyle.arrowHeight, toolTipStyle.arrowWidth);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The arrow sits on the side that faces the anchor.
            if (gravity == TOP || gravity == LEFT) {
                container.addView(contentView, contentParams);
                container.addView(arrow, arrowParams);
            } else {
                container.addView(arrow, arrowParams);
                container.addView(contentView, contentParams);
            }

            container.setVisibility(View.INVISIBLE);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            rootView.addView(container, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final LinearLayout shownContainer = container;
            shownContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (container == shownContainer) {
                        place(shownContainer, arrow);
                    }
                }
            });

            if (autoHide) {
                shownContainer.postDelayed(hideRunnable, duration);
            }
        }

        private void place(LinearLayout tip, ArrowView arrow) {
            int[] anchorLocation = new int[2];
            int[] rootLocation = new int[2];
            anchor.getLocationInWindow(anchorLocation);
            rootView.getLocationInWindow(rootLocation);
            float anchorX = anchorLocation[0] - rootLocation[0];
            float anchorY = anchorLocation[1] - rootLocation[1];
            int width = tip.getWidth();
            int height = tip.getHeight();

            float x;
            float y;
            switch (gravity) {
                case LEFT:
                    x = anchorX - width - margin;
                    y = anchorY + (anchor.getHeight() - height) / 2f;
                    break;
                case RIGHT:
                    x = anchorX + anchor.getWidth() + margin;
                    y = anchorY + (anchor.getHeight() - height) / 2f;
                    break;
                case BOTTOM:
                    x = anchorX + (anchor.getWidth() - width) / 2f;
                    y = anchorY + anchor.getHeight() + margin;
                    break;
                default:
                    x = anchorX + (anchor.getWidth() - width) / 2f;
                    y = anchorY - height - margin;
                    break;
            }

            // Kept inside the root; the arrow moves back by the same amount, so it still points at
            // the middle of the anchor.
            float clampedX = Math.max(0, Math.min(x, rootView.getWidth() - width));
            float clampedY = Math.max(0, Math.min(y, rootView.getHeight() - height));
            if (gravity == TOP || gravity == BOTTOM) {
                arrow.setTranslationX(x - clampedX);
            } else {
                arrow.setTranslationY(y - clampedY);
            }
            tip.setX(clampedX);
            tip.setY(clampedY);
            tip.setVisibility(View.VISIBLE);
        }

        /**
         * Removes the tooltip and tells the listener; does nothing when it is not showing.
         */
        private void hide() {
            if (container == null) {
                return;
            }
            container.removeCallbacks(hideRunnable);
            container.removeView(contentView);
            rootView.removeView(container);
            container = null;
            if (listener != null) {
                listener.onToolTipClosed();
            }
        }
    }

    /**
     * A filled triangle whose tip points at the anchor.
     */
    private static class ArrowView extends View {
        private final int gravity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, int gravity, int color) {
            super(context);
            this.gravity = gravity;
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            switch (gravity) {
                case LEFT:
                    path.moveTo(0, 0);
                    path.lineTo(w, h / 2f);
                    path.lineTo(0, h);
                    break;
                case RIGHT:
                    path.moveTo(w, 0);
                    path.lineTo(0, h / 2f);
                    path.lineTo(w, h);
                    break;
                case BOTTOM:
                    path.moveTo(0, h);
                    path.lineTo(w / 2f, 0);
                    path.lineTo(w, h);
                    break;
                default:
                    path.moveTo(0, 0);
                    path.lineTo(w / 2f, h);
                    path.lineTo(w, 0);
                    break;
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
