/*
 * Plays an intro animation and then closes itself. Ten hidden image views fade in and pulse one
 * after another, and then the l2 layout fades in while sliding up toward the middle of the screen.
 * onCreate binds the views and fonts, computes the scale bounds, wires the button whose click runs
 * the whole sequence, and schedules finish() after 3000 ms. onWindowFocusChanged starts each run
 * by calling that click handler. calcolaAnimazione builds each image's animation and advances the
 * shared stagger counter stepDurationIncr.
 */
package it.soluzione1.tplmobile;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Activity_SplashDinamica extends AppCompatActivity {

    /**
     * iv1 to iv10 are added to imageViews in this order, and that order sets the stagger, so iv1
     * starts first and iv10 last.
     */
    ImageView iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9, iv10;
    TextView tv1, tv2;
    AlphaAnimation alpha1;
    ScaleAnimation scale1, scale2;
    /**
     * Bounds for the two chained scale steps, computed once in onCreate and reused for every image
     * on every run.
     */
    float scale1a, scale1b, scale2a, scale2b;
    Button startButton;
    LinearLayout l2;
    /**
     * The click handler writes these two values and calcolaAnimazione reads them. stepDuration is
     * the base timing, and stepDurationIncr is the extra start delay that grows with each image
     * built.
     */
    float stepDuration;
    float stepDurationIncr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for the splash, and also hides the framework action bar when one
        // exists.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();

        }

        setContentView(R.layout.activity_splash_dinamica);

        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);
        iv4 = (ImageView) findViewById(R.id.iv4);
        iv5 = (ImageView) findViewById(R.id.iv5);
        iv6 = (ImageView) findViewById(R.id.iv6);
        iv7 = (ImageView) findViewById(R.id.iv7);
        iv8 = (ImageView) findViewById(R.id.iv8);
        iv9 = (ImageView) findViewById(R.id.iv9);
        iv10 = (ImageView) findViewById(R.id.iv10);

        final ArrayList<ImageView> imageViews = new ArrayList<>();
        imageViews.add(iv1);
        imageViews.add(iv2);
        imageViews.add(iv3);
        imageViews.add(iv4);
        imageViews.add(iv5);
        imageViews.add(iv6);
        imageViews.add(iv7);
        imageViews.add(iv8);
        imageViews.add(iv9);
        imageViews.add(iv10);
        // INVISIBLE, unlike GONE, keeps the views in the layout, so they are measured before they
        // animate.
        for (ImageView i : imageViews) {
            i.setVisibility(View.INVISIBLE);
        }

        l2 = (LinearLayout) findViewById(R.id.l2);
        // l2 stays measured while invisible, so l2.getHeight() has a real value when the click
        // handler computes the slide.
        l2.setVisibility(View.INVISIBLE);

        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        Typeface AtbMobile = Typeface.createFromAsset(
                getApplicationContext().getAssets(), "fonts/atb-mobile.ttf");
        Typeface RobotoLight = Typeface.createFromAsset(
                getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");

        tv1.setTypeface(AtbMobile);
        // setTextSize takes scaled pixels, so tv1 is 120 sp and tv2 is 15.5 sp.
        tv1.setTextSize(120);
        tv2.setTypeface(RobotoLight);
        tv2.setTextSize(15.5f);

        // scale1 grows the view 5% from its current scale, and scale2 then multiplies by 1/1.05.
        // An AnimationSet composes its transforms, so the net scale returns to scale1a and the
        // image pulses once. With scale1a 1.0, the peak is 1.05.
        scale1a = iv10.getScaleX() * 1.0f;
        scale1b = scale1a * 1.05f;

        scale2a = 1.0f;
        scale2b = scale2a / 1.05f;

        startButton = (Button) findViewById(R.id.b);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides every image again, because each focus change starts a new run and each run
                // should start from blank.
                for (ImageView i : imageViews) {
                    i.setVisibility(View.INVISIBLE);
                }
                stepDuration = 1500;
                // Resetting the stagger counter makes every run start at the same offsets.
                // Otherwise the offsets would keep growing from one run to the next.
                stepDurationIncr = 0;

                for (ImageView i : imageViews) {
                    // With stepDuration at 1500, iv1 starts at 150 ms, iv2 at 180 ms, and so on up
                    // to iv10 at 420 ms, which finishes fading at 720 ms.
                    AnimationSet as = calcolaAnimazione();
                    i.setVisibility(View.VISIBLE);
                    i.startAnimation(as);
                }
                // The l2 fade and slide run from 1000 ms to 1500 ms, after the last image has
                // settled.
                int startOffset = 1000;

                AnimationSet as2 = new AnimationSet(true);
                AlphaAnimation alpha2 = new AlphaAnimation(0, 1);
                alpha2.setStartOffset(startOffset);
                alpha2.setDuration(500);

                as2.addAnimation(alpha2);

                // The Y deltas are pixels relative to l2's laid-out position and come from the
                // display height. On a 1920 px screen with l2 100 px tall, the slide runs from
                // 1720 to 875.
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // slide the layout from near the bottom of the screen up to about its middle
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, size.y - l2.getHeight() * 2, (int) (size.y * 0.5 - l2.getHeight() * 0.85));
                translateAnimation.setStartOffset(startOffset);
                translateAnimation.setDuration(500);
                // Fill-after keeps l2 at its final position and full opacity once the set ends.
                as2.setFillAfter(true);
                as2.addAnimation(translateAnimation);
                l2.setVisibility(View.VISIBLE);
                l2.startAnimation(as2);
            }
        });

        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                finish();
            }
        };
        // finish() runs 3000 ms after creation whatever the animation's state; the animation
        // itself ends at 1500 ms.
        handler.postDelayed(r, 3000);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        startButton.callOnClick();
    }

    /**
     * Builds one image's animation: a 5% grow for stepD, a shrink back for the next stepD, and a
     * fade-in across both steps. With stepDuration 1500, stepD is 150. On the first call stepS is
     * 150, so scale2 starts at 300 and the fade runs from 150 to 450. Each call adds 30 ms to the
     * counter, so calls must follow display order.
     */
    private AnimationSet calcolaAnimazione() {
        long stepD = (long) (this.stepDuration / 10);
        long stepS = stepD + (long) stepDurationIncr;

        // Pivot type 1 is Animation.RELATIVE_TO_SELF. The pivot sits at x 0 (left edge) and y 0.5
        // (middle), so the image grows rightward from its left side.
        scale1 = new ScaleAnimation(scale1a, scale1b, scale1a, scale1b, 1, 0, 1, .5f);
        scale1.setStartOffset(stepS);
        scale1.setDuration(stepD);
        scale1.setFillAfter(true); //image will stay what you leave it, NO ROLLING BACK TO ORIGINAL STATE

        long stepS2 = stepS + stepD;
        scale2 = new ScaleAnimation(scale2a, scale2b, scale2a, scale2b, 1, 0, 1, .5f);
        scale2.setStartOffset(stepS2);
        scale2.setDuration(stepD);
        scale2.setFillAfter(true); //image will stay what you leave it, NO ROLLING BACK TO ORIGINAL STATE

        alpha1 = new AlphaAnimation(0, 1);
        alpha1.setStartOffset(stepS);
        alpha1.setDuration(2 * stepD);
        alpha1.setFillAfter(true); //image will stay what you leave it, NO ROLLING BACK TO ORIGINAL STATE

        AnimationSet as = new AnimationSet(true);
        as.addAnimation(scale1);
        as.addAnimation(scale2);
        as.addAnimation(alpha1);
        as.setFillAfter(true);
        // each following view starts its animation slightly later
        stepDurationIncr += this.stepDuration / 50;
        return as;
    }
}
