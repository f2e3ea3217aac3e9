/*
 * A view that previews a color together with its alpha. It draws a white rounded rectangle, lays a
 * gray 5×5 checkerboard over it, and then paints the chosen color over the whole area so a
 * translucent color lets the checks show through. setColor only stores the value; the view redraws
 * when it is next invalidated.
 */
package com.gmail.g30310.HachuDen01;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPreviewView extends View {

  /**
   * The ARGB color painted last; it starts at 0, which is fully transparent and leaves the white
   * and gray pattern visible.
   */
  int      colBG = 0;
  Paint paint    = new Paint();
  public ColorPreviewView(Context context , AttributeSet attrs){
    super(context, attrs);
  }


  RectF rbase = new RectF();
  RectF rect  = new RectF();
  
  @Override
  protected void onDraw(Canvas canvas){
    //Size
    final float W   = getWidth();
    final float H   = getHeight();

    //        w   w   w
    //      [0 ][1][2][3 ]
    //    [c]┏━━━━┓0
    //    [ ]┃＃　＃┃1
    // cxhc  ┃　＃　┃h
    //       ┃＃　＃┃h
    //    [ ]┗━━━━┛h
    float w =  W / 5;
    // Each checker cell is one fifth of the view's width and height.
    float h =  H / 5;

    // 白色を描きます。24ビット対応($FFFFFF)です
    rect .set((0 + 0.0f)    , (0 + 0.0f)    , (W + 0.0f)   , (H + 0.0f)   );
    paint.setColor(Color.WHITE);
    canvas.drawRoundRect(rect , 16, 16 , paint);
    
    // 市松模様を描きます。灰色(204,204,204)
    paint.setColor(Color.rgb(204, 204, 204));
    for(int yy = 0; yy <  5; yy++){
      for(int xx = 0; xx <  5; xx++){
        // ((xx % 2) + yy) % 2 is 1 on alternating cells: (1,0) and (0,1) are gray, while (0,0) and
        // (1,1) stay white. All four corner cells come out white, so no square gray cell is drawn
        // into the rounded corners.
        if ( (((xx % 2) + yy) % 2) == 1){
          rect .set((0 + (xx + 0.0f) * w) , (0 + (yy + 0.0f) * h) , (0 + (xx + 0.0f) * w) + w , (0 + (yy + 0.0f) * h) + h);
          canvas.drawRect(rect, paint);
        }
      }
    }
    
    // 背景色を描きます。要するに枠の中を塗りつぶすだけです
    paint.setColor(colBG);
    rect .set((0 + 0.0f)    , (0 + 0.0f)    , (W + 0.0f)   , (H + 0.0f)   );
    // The color uses the same 16-pixel corner radius as the white base, so it covers it exactly.
    canvas.drawRoundRect(rect , 16, 16 , paint);
  }


  public  void setColor(int color){ colBG = color;}

}
