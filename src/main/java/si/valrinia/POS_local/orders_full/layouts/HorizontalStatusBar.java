/*
 * Builds a full-width horizontal bar with narrow spacer cells at both ends. The left side holds a
 * text column; the right side holds either a title over a highlighted number chip or a single
 * button. Callers chain setLeftViewDefault, one of the setRightView methods and optionally
 * setBarColors, then call createView, which adds spacer, left, right and spacer in that order.
 * Children get zero width and a layout weight, so with weights 5, 40, 40 and 5 the left and right
 * columns each get 40/90 of the width. setOwnShape runs on construction and again on each color
 * change, reapplying background, border, padding and layout params.
 */
package si.valrinia.POS_local.orders_full.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.concurrent.Callable;

import si.valrinia.POS_local.GGlobals;

public class HorizontalStatusBar extends LinearLayout
{
    /**
     * These are used as raw pixels, unlike the overload that takes dp and converts them, so the
     * default button is physically smaller on denser screens.
     */
    private static final int DEFAULT_BUTTON_WIDTH_PX = 200;
    private static final int DEFAULT_BUTTON_HEIGHT_PX = 80;
    private int barFillColor = Color.WHITE;
    private int barStrokeColor = Color.parseColor("#D1D7FA");  // Light gray-blue for shadow
    private float weight;

    /**
     * Both stay null until the matching setter runs, and createView adds whatever they hold at
     * that moment, so set both before calling it.
     */
    LinearLayout leftLayout;
    LinearLayout rightLayout;
    public HorizontalStatusBar(Context context,float weight)
    {
        super(context);
        this.weight = weight;
        setOrientation(HORIZONTAL);
        setOwnShape();
    }//end constructor

    /**
     * With reversed false, mainText is shown on top in the larger dark style and opText below in
     * the smaller grey one. With reversed true the texts swap boxes and the boxes are added
     * bottom-first. mainText then still sits on top but takes the small grey style, while opText
     * is shown below in the large dark style.
     */
    public HorizontalStatusBar setLeftViewDefault(String mainText,String opText,boolean reversed)
    {
        // 40 is a layout weight, not a width in pixels.
        leftLayout = createLeftLayout(40,mainText,opText, Gravity.START,reversed);
        return this;
    }//end HorizontalStatusBar setLeftViewDefault

    public HorizontalStatusBar setRightViewDefault(String title,String numbers)
    {
        rightLayout = CreateRightLayout(40,title,numbers, Gravity.END);
        return this;
    }//end HorizontalStatusBar setRightViewDefault

    public HorizontalStatusBar setRightViewButton(String title, Callable<Integer> onclick)
    {
        rightLayout = CreateRightLayoutButton(40,title,onclick,DEFAULT_BUTTON_WIDTH_PX,DEFAULT_BUTTON_HEIGHT_PX);
        return this;
    }//end HorizontalStatusBar setRightViewButton

    public HorizontalStatusBar setRightViewButton(String title, Callable<Integer> onclick, int widthDp, int heightDp)
    {
        // The given dp sizes are converted to pixels; for example, 100 dp becomes 150 px at a
        // density of 1.5.
        rightLayout = CreateRightLayoutButton(40,title,onclick,dpToPx(widthDp),dpToPx(heightDp));
        return this;
    }//end HorizontalStatusBar setRightViewButton

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse. Spacer cells
     * copy barFillColor when they are made, so call this before createView if the spacers should
     * take the new color.
     */
    public HorizontalStatusBar setBarColors(String fillColorHex,String strokeColorHex)
    {
        this.barFillColor = Color.parseColor(fillColorHex);
        this.barStrokeColor = Color.parseColor(strokeColorHex);
        setOwnShape();
        return this;
    }//end setBarColors

    /**
     * Calling this again adds four more children. The spacer cells use the fill color that is
     * current at the time of the call.
     */
    public HorizontalStatusBar createView()
    {
        addView(empty(5));
        addView(leftLayout);
        addView(rightLayout);
        addView(empty(5));
        return this;
    }//end createview

    private LinearLayout createLeftLayout(int width,String mainText, String opText, int gravity,boolean reversed)
    {
        LinearLayout fillerLinear = createInnerLayout(width);


        TextView topBox = new TextView(getContext()); //creates top textbox
        topBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        topBox.setTextColor(Color.parseColor("#13182F"));
        topBox.setGravity(gravity);
        topBox.setPadding(spToPx(3),0,0,spToPx(3));

        TextView bottomBox = new TextView(getContext());
        bottomBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bottomBox.setTextColor(Color.parseColor("#8A8FA8"));
        bottomBox.setGravity(gravity);
        bottomBox.setPadding(spToPx(3),spToPx(1),0,0);

        if(!reversed)
        {
            topBox.setText(mainText);
            bottomBox.setText(opText);
            fillerLinear.addView(topBox);
            fillerLinear.addView(bottomBox);
        }
        else
        {
            topBox.setText(opText);
            bottomBox.setText(mainText);
            fillerLinear.addView(bottomBox);
            fillerLinear.addView(topBox);
        }

        return fillerLinear;
    }//end HorizontalStatusBar CreateLeftLayout

    /**
     * Stacks the title over a horizontal row that holds a weighted spacer and the number chip. The
     * spacer takes the free row width and pushes the chip to the right edge.
     */
    private LinearLayout CreateRightLayout(int width,String main,String numbers, int gravity)
    {
        LinearLayout fillerLinear = createInnerLayout(width);

        TextView topBox = new TextView(getContext()); //creates top textbox
        topBox.setText(main);
        topBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        topBox.setTextColor(Color.parseColor("#060E3A"));
        topBox.setGravity(gravity);
        topBox.setPadding(spToPx(3),0,0,spToPx(3));

        TextView bottomBox = new TextView(getContext());
        bottomBox.setText(numbers);
        bottomBox.setTypeface(Typeface.create("inter",Typeface.NORMAL));
        bottomBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bottomBox.setTextColor(Color.parseColor("#10279E"));
        bottomBox.setBackgroundColor(Color.parseColor("#E8EBFC"));
        bottomBox.setGravity(gravity);
        bottomBox.setPadding(spToPx(2),spToPx(2),spToPx(2),spToPx(2));


        LinearLayout bottomLayout = new LinearLayout(getContext()); //Creates layout bottom
        bottomLayout.setOrientation(HORIZONTAL);
        bottomLayout.setGravity(Gravity.END);

        bottomLayout.addView(empty(20));
        bottomLayout.addView(bottomBox);


        fillerLinear.addView(topBox);
        fillerLinear.addView(bottomLayout);

        return fillerLinear;

    }//end CreateRightLayout

    /**
     * width is the column's layout weight. The button gets the fixed pixel size passed in, and the
     * column places it against the right edge, centred vertically.
     */
    private LinearLayout CreateRightLayoutButton(int width,String buttontext, final Callable<Integer> onclick, int buttonWidthPx, int buttonHeightPx)
    {
        LinearLayout fillerLinear = new LinearLayout(getContext());
        fillerLinear.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT ,width));
        fillerLinear.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        fillerLinear.setOrientation(HORIZONTAL);

        Button button = new Button(getContext());
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(buttonWidthPx, buttonHeightPx);
        params.setMargins(0, 0, 0, 0);
        button.setLayoutParams(params);
        button.setText(buttontext);
        button.setTextColor(Color.RED);
        button.setBackground(GGlobals.getWhitebuttonDrawable());
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // Removing the state list animator drops the pressed-state elevation change, so the button
        // stays flat on the bar.
        button.setStateListAnimator(null);
        button.setPadding(0,0,0,0);
        button.setLayerType(LAYER_TYPE_SOFTWARE, null);
        // These settings let a long title wrap onto a second line instead of being cut off or
        // ellipsized.
        button.setMaxLines(2);
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setEllipsize(null);
        button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from the callback ends the click and is logged, and the returned
                    // Integer is not used.
                    try {
                        onclick.call();
                    } catch (Exception e) {
                        Log.e("HorizontalStatusBar", "Button click callback failed", e);
                    }
                }
            });
        fillerLinear.addView(button);
        return fillerLinear;
    }//end createRightLayoutButton

    /**
     * Zero width with the given weight makes the column take its share of the bar's width; its
     * children stack vertically and are centred vertically.
     */
    private LinearLayout createInnerLayout(int width)
    {
        LinearLayout fillerLinear = new LinearLayout(getContext());
        fillerLinear.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,width));
        fillerLinear.setGravity(Gravity.CENTER_VERTICAL);
        fillerLinear.setOrientation(VERTICAL);
        return fillerLinear;
    }//end createInnerLayout

    /**
     * Converts dp to pixels
     */
    private int dpToPx(int dp) {
        // The cast truncates; for example, 3 dp at density 1.5 is 4.5 and becomes 4 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }//end dpToPx

    /**
     * sp also scales with the user's font size setting, so padding given in sp grows with larger
     * text.
     */
    private int spToPx(int sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                getResources().getDisplayMetrics()
        );
    }//end spToPx

    /**
     * The inner TextView fills the cell and is painted with the fill color at creation time; later
     * setBarColors calls do not repaint it.
     */
    private LinearLayout empty(int width) //fills extra space lying around
    {
        LinearLayout fillerLinear = new LinearLayout(getContext());
        fillerLinear.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,width));

        TextView x = new TextView(getContext());
        x.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        x.setBackgroundColor(barFillColor);

        fillerLinear.addView(x);
        return fillerLinear;
    }//end empty

    /**
     * Builds a square-cornered GradientDrawable with the fill color and a 1 px border in the
     * stroke color. It also replaces any layout params set earlier, so the bar asks for full width
     * and content height.
     */
    private void setOwnShape()
    {
        // Set background color
        this.setBackgroundColor(barFillColor);

        // Square corners with a subtle border via stroke
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setCornerRadius(0);
        shape.setColor(barFillColor);
        shape.setStroke(1, barStrokeColor);  // Subtle border for shadow effect

        this.setBackground(shape);
        // Padding is 10 raw pixels per side and is not scaled by density.
        this.setPadding(10, 10, 10, 10);

        // Use full width
        this.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }//end setowshape
}
