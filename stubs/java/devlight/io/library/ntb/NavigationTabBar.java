// Stand-in for the NavigationTabBar library: a simple working tab bar View that draws one
// equal-width cell per model (icon above title), highlights the selected one and keeps in step
// with a ViewPager.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class NavigationTabBar extends View {

    /**
     * Fixed colours, while the library takes its background, active and inactive colours from its
     * ntb_ XML attributes, which this stub never reads.
     */
    private static final int BACKGROUND = Color.parseColor("#263238");
    private static final int TEXT_SELECTED = Color.WHITE;
    private static final int TEXT_NORMAL = Color.parseColor("#B3FFFFFF");

    private final ArrayList<Model> models = new ArrayList<>();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int modelIndex;
    private ViewPager viewPager;
    private OnTabBarSelectedIndexListener listener;

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
        textPaint.setFakeBoldText(true);
    }

    public void setModels(ArrayList<Model> newModels) {
        models.clear();
        if (newModels != null) models.addAll(newModels);
        if (modelIndex >= models.size()) modelIndex = 0;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        if (pager == null) return;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position >= 0 && position < models.size() && position != modelIndex) {
                    modelIndex = position;
                    invalidate();
                }
            }
        });
        int current = pager.getCurrentItem();
        if (current >= 0 && current < models.size()) {
            modelIndex = current;
            invalidate();
        }
    }

    public void setOnTabBarSelectedIndexListener(OnTabBarSelectedIndexListener l) {
        listener = l;
    }

    /** Selects a tab as a tap would: tells the listener and moves the ViewPager. */
    public void setModelIndex(int index) {
        if (index < 0 || index >= models.size()) return;
        modelIndex = index;
        // The new tab shows at once, while the library animates its pointer over to it.
        invalidate();
        Model model = models.get(index);
        if (listener != null) {
            listener.onStartTabSelected(model, index);
        }
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
        // onEndTabSelected follows the start callback straight away here, while the library calls
        // it only when the pointer animation ends.
        if (listener != null) {
            listener.onEndTabSelected(model, index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedHeight = Math.round(56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        int n = models.size();
        if (n == 0) return;
        float cellWidth = getWidth() / (float) n;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float pad = 4 * density;
        float textBaseline = bottom - pad - textPaint.descent();
        float iconSpace = textBaseline + textPaint.ascent() - top - 2 * pad;
        int iconSize = (int) Math.max(0, Math.min(Math.min(iconSpace, cellWidth - 2 * pad), 28 * density));

        for (int i = 0; i < n; i++) {
            Model model = models.get(i);
            float left = i * cellWidth;
            float centerX = left + cellWidth / 2f;
            boolean selected = i == modelIndex;
            if (selected) {
                fillPaint.setColor(model.color);
                fillPaint.setAlpha(Color.alpha(model.color) / 3);
                canvas.drawRect(left, top, left + cellWidth, bottom, fillPaint);
                fillPaint.setColor(model.color);
                fillPaint.setAlpha(255);
                canvas.drawRect(left, bottom - 3 * density, left + cellWidth, bottom, fillPaint);
            }
            if (model.icon != null && iconSize > 0) {
                int iconLeft = (int) (centerX - iconSize / 2f);
                int iconTop = (int) (top + pad + (iconSpace - iconSize) / 2f);
                model.icon.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
                model.icon.setAlpha(selected ? 255 : 150);
                model.icon.draw(canvas);
            }
            if (model.title != null) {
                textPaint.setColor(selected ? TEXT_SELECTED : TEXT_NORMAL);
                // Titles are always drawn here, while the library draws them only when its titled
                // option is set.
                canvas.drawText(model.title, centerX, textBaseline, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || models.isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = (int) (event.getX() / (getWidth() / (float) models.size()));
            setModelIndex(Math.max(0, Math.min(models.size() - 1, index)));
        }
        return true;
    }

    public interface OnTabBarSelectedIndexListener {
        void onStartTabSelected(Model model, int index);

        void onEndTabSelected(Model model, int index);
    }

    public static class Model {
        private final Drawable icon;
        private final int color;
        private final String title;

        private Model(Builder builder) {
            icon = builder.icon != null ? builder.icon.mutate() : null;
            color = builder.color;
            title = builder.title;
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private String title;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            /** Badges are not drawn by this stand-in. */
            public Builder badgeTitle(String badgeTitle) {
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }
}
