/*
 * Shows a full-screen splash made of two stacked views inside a FrameLayout supplied by the
 * caller: a background bitmap stretched over the whole canvas, and a logo bitmap centred on top of
 * it. The constructor adds both views, background first so the logo draws over it, and
 * CloseSplashScreen removes them again. The background bitmap is decoded at construction, the logo
 * only on its first draw.
 */
package com.ea.scrabble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class SplashScreen {

    private Activity mActivity;
    private View mSplashView;
    private View mBgLogoView;
    private FrameLayout mFrameLayout;

    public SplashScreen(Activity activity, FrameLayout frameLayout) {
           mActivity = activity;
           mSplashView = new LogoImageView(mActivity);
           mBgLogoView = new BgImgLogoView(mActivity);
           mFrameLayout = frameLayout;

           mFrameLayout.addView(mBgLogoView);
           mFrameLayout.addView(mSplashView);
    }

    public void CloseSplashScreen() {
          mFrameLayout.removeView(mBgLogoView);
          mFrameLayout.removeView(mSplashView);
    }

    private static class BgImgLogoView extends View {
        private final Bitmap mBitmap;
        public BgImgLogoView(Context c) {
            super(c);
            setFocusable(true);
            // The drawable is looked up by name at run time rather than through a generated
            // resource constant.
            int resId = c.getResources().getIdentifier("splash_screen_bg", "drawable", c.getPackageName());
            mBitmap = BitmapFactory.decodeResource(c.getResources(), resId);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            // A null source rect draws the whole bitmap, scaled to fill the canvas without keeping
            // its aspect ratio.
            canvas.drawBitmap(mBitmap, null, new Rect(0,0, canvas.getWidth(), canvas.getHeight()), null);
        }
    }

    private static class LogoImageView extends View {

        private Bitmap mBitmap = null;
        private Context _context = null;
        private int bw = 0;
        private int bh = 0;

        public LogoImageView(Context c) {
            super(c);
            setFocusable(true);
            _context = c;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Bucket selection uses the shorter canvas side, so the same image is chosen in
            // portrait and landscape; the bitmap is decoded only on the first draw and reused
            // afterwards.
            final int sw = Math.min(canvas.getHeight(), canvas.getWidth());

            if(mBitmap == null) {
                String resName = "";
                if(sw>=720 && sw<=800) {
                    resName = "splash_screen_600";
                }
                else if(sw>=900 && sw<=1200) {
                    resName = "splash_screen_864";
                }
                else if(sw>=1400 && sw<=1600) {
                    resName = "splash_screen_1244";
                }
                else if(sw>=480 && sw<=640) {

                    resName = "splash_screen_480";
                }
                else {//default
                    // Sizes outside all four ranges fall back to the largest image scaled to 80%
                    // of the short side: for sw = 850, bw = 680 and bh keeps the bitmap's aspect
                    // ratio.
                    resName = "splash_screen_1244";
                    bw = (int)(sw*0.8f);
                }
                int resId = _context.getResources().getIdentifier(resName, "drawable", _context.getPackageName());

                BitmapFactory.Options o = new BitmapFactory.Options();
                // With inScaled false there is no density scaling, so an image from a matched
                // bucket is drawn at its own pixel size.
                o.inScaled=false;
                o.inJustDecodeBounds=false;
                mBitmap = BitmapFactory.decodeResource(_context.getResources(), resId, o);
                if(bw == 0) {
                    bw = mBitmap.getWidth();
                    bh = mBitmap.getHeight();
                }
                else {//ratio has been already set
                    bh = mBitmap.getHeight() * bw / mBitmap.getWidth();
                }
            }

            //Center image on screen
            int x = (int)(0.5f * (canvas.getWidth() - bw));
            // For a 1080-wide canvas and bw = 864, x = 0.5 * (1080 - 864) = 108; a bitmap wider
            // than the canvas gets a negative offset and spills equally past both edges.
            int y = (int)(0.5f * (canvas.getHeight() - bh));
            Rect r = new Rect(x, y, bw+x, bh+y);
            canvas.drawBitmap(mBitmap, null, r, null);
        }
    }
}
