/*
 * Shows a bitmap with a movable, resizable crop box and cuts the boxed part out of it.
 * setImageBitmap records the image bounds in src and keeps a working copy; the next onDraw centres
 * a box of up to 160 by 160 inside src, and later draws recompute the four dimmed strips around
 * it. Touch events either move the whole box or drag one of four corner handles, each change
 * clamped to src and followed by setPressRecLoc so the handles track the box. getSubsetBitmap maps
 * the box into bitmap pixels, returns that region, and makes the crop the new src so the next draw
 * re-centres a box inside it.
 */
package com.lorsanor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorsanor.utils.BitmapUtilities;
import com.lorsanor.utils.Constant;

/**
 * 带截取区域选择功能的ImageView
 * */
public class CropAvatarView extends ImageView {
    
    static final String TAG = "CropAvatarView";
    
    /**
     * Alpha on the 0 to 255 scale, so the strips outside the box are drawn at roughly a tenth
     * opacity over the image.
     */
    private static final int LEFT_AREA_ALPHA = 25;//四周阴影部分透明度
    /**Bitmap*/
    
    private Bitmap bitMap = null;
    /**原始图片Bitmap*/
    private Bitmap raw = null;

    
    /**图片区域*/
    private RectF src = null;
    /**选择区域的位置信息*/
    private RectF chooseArea = null;
    /**画笔*/
    private Paint mPaint = null;
    private Matrix matrix = null;

    /**
     * Last touch position in view pixels; each MOVE applies the difference from it and then
     * overwrites it.
     */
    private int mx = 0, my = 0;
    /**
     * True from a DOWN that hit the box or a handle until the next UP; MOVE events are ignored
     * while it is false.
     */
    private boolean touchFlag = false; 
    /**
     * Gates DOWN handling; init sets it and nothing in this class clears it.
     */
    private boolean cutFlag = false;
    
    /**
     * Stays -1 while no handle is held, otherwise one of the PRESS_ constants chosen by
     * findPresseddst.
     */
    private int recFlag = -1;
    /**
     * When true, the next onDraw re-centres chooseArea through imageScale instead of recomputing
     * the shade strips.
     */
    private boolean firstFlag = false;
    //四个小矩形提供拉伸操作录入
    private RectF recLT = null;
    private RectF recRT = null;
    private RectF recLB = null;
    private RectF recRB = null;
    //四个拉伸操作点
    private static final int PRESS_LB = 0,PRESS_LT = 1,PRESS_RB = 2,PRESS_RT = 3;
    /**左边阴影*/
    private RectF leftRectL = null;
    /**右边阴影*/
    private RectF leftRectR = null;
    /**上边阴影*/
    private RectF leftRectT = null;
    /**下边阴影*/
    private RectF leftRectB = null;
    
    
    private Paint leftAreaPaint = null;
    
    
    /**构造器*/
    public CropAvatarView(Context context) {
        super(context);
        init();
    }

    public CropAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setPadding(0,0, 0, 0);
        init();
    }
    /**初始化*/
    public void init() {

        cutFlag = true;
        //新增4个小矩形的实例化
        recLT = new RectF();
        recLB = new RectF();
        recRT = new RectF();
        recRB = new RectF();
        //画笔
        mPaint = new Paint();
        //默认设置为红色
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        //选择区域初始为空
        chooseArea = new RectF();
        //设置4个方块提供拉伸用
        setPressRecLoc();
        //原图片区域为空
        src = null;
        // chooseArea is still empty here, so the first draw after init must size the box.
        firstFlag = true;
        //阴影区域的画笔
        leftAreaPaint = new Paint();
        leftAreaPaint.setStyle(Paint.Style.FILL);
        //设置阴影背景层的透明度
        leftAreaPaint.setAlpha(LEFT_AREA_ALPHA);

    }
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Wrapped only to read the density-scaled intrinsic width and height, which become the
        // coordinate space of src and chooseArea.
        BitmapDrawable db = new BitmapDrawable(getResources(), bm);
        //图片区域，大小与图片一致
        src = new RectF(0, 0, db.getIntrinsicWidth(), db.getIntrinsicHeight());
        //复制一份可修改的图片
        bitMap = bm.copy(Bitmap.Config.ARGB_8888, true);
        // raw keeps the first image only; later calls, including those made from rotate after
        // init, leave it unchanged.
        if (raw == null) {
            //保存原始图片
            raw = bm.copy(Bitmap.Config.ARGB_8888, true);
        }
        //重设图片
        super.setImageBitmap(bitMap);
        //上下左右四个阴影遮罩实例化 坐标记录信息
        leftRectB = new RectF();
        leftRectL = new RectF();
        leftRectR = new RectF();
        leftRectT = new RectF();

    }
    /** 图片缩放 根据角点和边界*/
    public void imageScale() {
        //图片区域的边界
        float left = src.left;
        float right = src.right;
        float top = src.top;
        float bottom = src.bottom;
        //X横坐标方向选择由图片水平中点左右两个80像素为坐标，得到两个坐标x1,x2
        // 检查数值越界的情况，调节x1,x2使得所选区域不越界
        /*
         * 考虑的是边界条件：两个角点的横坐标
         * */
        float x1, x2, y1, y2;
        // Example: a 300 by 200 src gives x from 70 to 230 and y from 20 to 180, while a 100-wide
        // src clamps x to 0..100.
        x1 = (src.left + src.right) / 2 - 80;
        x1 = x1 < src.left ? src.left : x1;
        x2 = (src.left + src.right) / 2 + 80;
        x2 = x2 > src.right ? src.right : x2;
        //Y纵坐标方向选择 由图片垂直中点上下各80像素为坐标 得到y1,y2;
        //检查越界的情况，调节y1，y2
        y1 = (src.top + src.bottom) / 2  - 80;
        y1 = y1 < src.top ? src.top : y1;
        y2 = (src.top + src.bottom) / 2 + 80;
        y2 = y2 > src.bottom ? src.bottom : y2;
        //设置选择框的范围，画矩形
        chooseArea.set(x1, y1, x2, y2);
        //设置小矩形的坐标
        setPressRecLoc();
    }
    
    /**将原图根据在源图上截下的图部位提取选择块，生成新的Bitmap*/
    public Bitmap getSubsetBitmap() {
        // Bitmap pixels per unit of the whole image drawn (src may already be an earlier crop); e.g.
        // a 400 px bitmap drawn 200 wide gives 2.0, so a box left of 50 starts at pixel 100.
        float bmWidth = (float)bitMap.getWidth() / getDrawable().getIntrinsicWidth();
        float bmHeight = (float)bitMap.getHeight() / getDrawable().getIntrinsicHeight();
        //将chooseArea放大到相当于源图的尺寸
        int x = (int)(chooseArea.left * bmWidth );
        // right and bottom are the start plus the scaled size, so a box 30 wide at scale 2.0 spans
        // 60 pixels.
        int right = (int)((chooseArea.right - chooseArea.left) * bmWidth + x);
        int y = (int)(chooseArea.top * bmHeight);
        int bottom = (int)( (chooseArea.bottom - chooseArea.top) * bmHeight + y);
        //将图片区域设置为选择区域的尺寸位置信息
        src = new RectF(x, y, right, bottom);
        //用于阴影部分的重设
        firstFlag = true;
        //阴影重设
        set_LeftArea_Alpha();
        //截取
        return Bitmap.createBitmap(bitMap, x, y, right - x, bottom - y);
    }
    /**获取选择块*/
    public RectF getchooseArea() {
        return chooseArea;
    }

    /**选择块位置跟随手指移动*/
    public void movechooseArea(int x, int y) {
        //坐标变换后不越界的情况
        if (chooseArea.left + x >= src.left &&
                chooseArea.right + x <= src.right &&
                chooseArea.top + y >= src.top &&
                chooseArea.bottom + y <= src.bottom) {
            //矩形坐标叠加上偏移
            chooseArea.set(
                    chooseArea.left + x,
                    chooseArea.top + y,
                    chooseArea.right + x,
                    chooseArea.bottom + y
            );
            //设置变换后的所有点
            setPressRecLoc();
            // Green marks a box being moved; onTouchEvent sets the paint back to red at the start
            // of the next event.
            mPaint.setColor(Color.GREEN);
            invalidate();//重绘
            return ;
        }
        //偏移过左边界
        if (chooseArea.left + x < src.left) {
            // Snaps left to src.left and shifts right by the same amount, keeping the width; e.g.
            // left 10, right 170, src.left 0 and x -20 give 0..160. In this path the offset on an
            // axis that does not overflow is not applied in this call.
            chooseArea.set(src.left,
                    chooseArea.top,
                    chooseArea.right + src.left -  chooseArea.left,
                    chooseArea.bottom);
        }
        //偏移过右
        if (chooseArea.right + x > src.right) {
            chooseArea.set(chooseArea.left + src.right- chooseArea.right,
                    chooseArea.top,
                    src.right,chooseArea.bottom);
        }
        //偏移过上
        if (chooseArea.top + y < src.top) {
            chooseArea.set(chooseArea.left, src.top, chooseArea.right, chooseArea.bottom + src.top - chooseArea.top);
        }
        //偏移过底
        if (chooseArea.bottom + y > src.bottom) {
            chooseArea.set(chooseArea.left,
                    chooseArea.top + src.bottom - chooseArea.bottom,
                    chooseArea.right,
                    src.bottom);
        }
        //设置矩形新位置的4个拐角
        setPressRecLoc();
        mPaint.setColor(Color.GREEN);
        invalidate();
    
    }

    //选择flag变为press_lb, lt, rb, rt
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Each event starts red; only a DOWN inside the box or movechooseArea turn it green, so
        // green shows only while the box is being moved.
        mPaint.setColor(Color.RED);
        //若第一次点击，且截图标志为true，即有Bitmap时，
        if (event.getAction() == MotionEvent.ACTION_DOWN && cutFlag) {
            //获取坐标
            mx = (int) event.getX();
            my = (int) event.getY();
            //点的范围在选择块中时可以进行移动，并将网格颜色变为绿色
            if (judgeLocation(mx, my)) {
                // The inside test runs before the handle test, so a touch more than 10 px inside
                // the box always moves it rather than resizing it.
                touchFlag = true;
                mPaint.setColor(Color.GREEN);
                invalidate();
                // Returning true claims the gesture so that the following MOVE and UP events keep
                // arriving.
                return true;
            } else {
                //点中拉伸用的小方块，那么可以进行拉伸处理
                if (findPresseddst((int) event.getX(), (int) event.getY())) {
                    // recFlag is now set, so MOVE events go to the corner drag in isOutOfArea
                    // instead of moving the box.
                    touchFlag = true;
                    mPaint.setColor(Color.RED);
                    return true;
                }
            }
        }
        //手指移动
        if (event.getAction() == MotionEvent.ACTION_MOVE && touchFlag) {
            //若按中拉伸点，则进行拉伸处理
            if (isOutOfArea((int) event.getX(), (int) event.getY()))
                return true;
            //选择块不等于原图块的情况，移动选择块
            if (!(chooseArea.left == src.left && chooseArea.top == src.top &&
                    chooseArea.right == src.right && chooseArea.bottom == src.bottom)) {
                //moveEvent间的差和更新点的坐标
                movechooseArea((int) event.getX() - mx, (int) event.getY() - my);
                // Stored after moving so the next delta is measured from this event, even when the
                // move was clamped.
                mx = (int) event.getX();
                my = (int) event.getY();
            }
        }

        //手指抬起，标志为-1
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clearing recFlag and touchFlag ends the gesture; the next DOWN must hit the box or a
            // handle again.
            recFlag = -1;
            invalidate();
            touchFlag = false;
        }
        // Events not consumed above, including MOVE and UP, still reach the ImageView's default
        // handling.
        return super.onTouchEvent(event);
    }
    //根据按下的拉伸点处理图片的拉伸
    private boolean isOutOfArea(int x, int y) {
        // Returns true whenever a handle is held, after resizing and storing the new touch point,
        // so onTouchEvent skips the whole-box move.
        switch (recFlag) {
        //左下角点
        case PRESS_LB:
            //调整x，y移动量的大小来处理 拉伸
            pressLB(x - mx, y - my);
            break;
        //左上
        case PRESS_LT:
            pressLT(x - mx, y - my);
            break;
        //右下
        case PRESS_RB:
            pressRB(x - mx, y - my);
            break;
        //右上
        case PRESS_RT:
            pressRT(x - mx, y - my);
            break;
        default:
            return false;
        }
        mx = x;
        my = y;
        invalidate();
        return true;
    }
    /**查找按下的点*/
    public boolean findPresseddst(int x, int y) {
        // 判断该xy是否接触到选择窗口的4个点
        if (this.isInRect(x, y, recLB)) {
            // Handles are tried in LB, LT, RB, RT order; when the box is near its 30 px minimum
            // the enlarged hit areas overlap and the first match wins.
            recFlag = PRESS_LB;
        } else if (this.isInRect(x, y, recLT)) {
            recFlag = PRESS_LT;
        } else if (this.isInRect(x, y, recRB)) {
            recFlag = PRESS_RB;
        } else if (this.isInRect(x, y, recRT)) {
            recFlag = PRESS_RT;
        } else {
            return false;
        }
        return true;
    }
    public boolean isInRect(int x, int y, RectF rect) {
        // Widens the 10 by 10 handle by 20 px on each side, giving a hit area of about 50 by 50;
        // the x bounds are inclusive, the y bounds exclusive.
        if (x >= (rect.left - 20)
                && x <= (rect.right + 20)
                && (float) y > (rect.top - 20)
                && (float) y < (rect.bottom + 20))
            return true;
        return false;
    }
    //以下4个方法处理拖动各角点时的拉伸
    //在范围内直接设置，越界时限制在图片区域内，且选择框边长不小于30

    /**拖动左下角点拉伸选择框*/
    private void pressLB(int x, int y) {
        // 左下角点触发
        if (x != 0) {
            // Ties the two deltas so the corner moves along a diagonal: x = -6 gives y = 6, moving
            // left out and bottom down by 6, so width and height change equally. x wins when both
            // deltas are nonzero.
            y = -x;
        } else if (y != 0) {
            x = -y;
        }
        float left = chooseArea.left + x;
        float bottom = chooseArea.bottom + y;
        //若在选择块中的移动
        if (left <= chooseArea.right - 30 && left >= src.left &&
                bottom <= src.bottom && bottom >= chooseArea.top + 30) {
            // Accepted only if left stays in src and at least 30 left of right, and bottom stays
            // in src and at least 30 below top.
            chooseArea.set(left,
                    chooseArea.top,
                    chooseArea.right,
                    bottom);
        }
        else {
            //移动到界外
            if (left + x < src.left) {
                // Out of range: a side crossing the image edge is pinned there and the other side
                // keeps its old value, so that step drops the diagonal link.
                left = src.left;
                bottom = chooseArea.bottom;
            }
            if (bottom + y > src.bottom) {
                bottom = src.bottom;
                left = chooseArea.left;
            }
            //矩形快根据边界情况区域越界的取值，chooseArea仍可重新设置
            left = chooseArea.left + x > chooseArea.right - 30
                    ? chooseArea.right - 30 : left;
            // The 30 px minimum is then enforced, judged from the unclamped targets rather than
            // from the pinned values.
            bottom = chooseArea.bottom + y < chooseArea.top + 30
                    ? chooseArea.top + 30 : bottom;
            chooseArea.set(left, chooseArea.top, chooseArea.right, bottom);
        }
        setPressRecLoc();
    }

    /**拖动左上角点拉伸选择框*/
    private void pressLT(int x, int y) {
        // 左上角的点触发，调整x，y的值
        if (x != 0) {
            // Same diagonal tie with equal signs: x = -5 moves both left and top out by 5.
            y = x;
        } else if (y != 0) {
            x = y;
        }

        float left = chooseArea.left + x;
        float right = chooseArea.right;
        float top = chooseArea.top + y;
        float bottom = chooseArea.bottom;
        if (chooseArea.left + x <= chooseArea.right - 30
                && left >= src.left
                && top <= bottom - 30
                && top >= src.top) {
            chooseArea.set(left, top, right, bottom);
        }
        else {
            //左界外
            if (left < src.left) {
                left = src.left;
                top = chooseArea.top;
            }
            //上界外
            if (top < src.top) {
                top = src.top;
                left = chooseArea.left;
            }
            //左矩形30 限制在影响范围内
            left = left > right - 30 ? right - 30 : left;
            top = top > bottom - 30 ? bottom - 30 : top;
            chooseArea.set(left, top, right, bottom);
        }
        setPressRecLoc();
    }

    /**拖动右上角点拉伸选择框*/
    private void pressRT(int x, int y) {
        //同理处理移动量，对移动量进行调整
        if (x != 0) {
            // y = -x, so dragging right by 4 also raises top by 4.
            y = -x;
        } else if (y != 0) {
            x = -y;
        }
        float left = chooseArea.left;
        float right = chooseArea.right + x;
        float top = chooseArea.top + y;
        float bottom = chooseArea.bottom;
        if (right <= src.right && right >= left + 30 &&
                top <= bottom - 30 && top >= src.top) {
            chooseArea.set(left, top, right, bottom);
        }else {
            //移动到界外
            if (right > src.right) {
                right = src.right;
                top = chooseArea.top;
            }
            if (top < src.top) {
                top = src.top;
                right = chooseArea.right;
            }
            //矩形按界外情况调整
            right = right < left + 30 ? left + 30 : right;
            top = top > bottom - 30 ? bottom - 30 : top;
            chooseArea.set(left, top, right, bottom);
        }
        // 设置4个点的位置
        setPressRecLoc();
    }

    /**拖动右下角点拉伸选择框*/
    private void pressRB(int x, int y) {
        // 调整移动量
        if (x != 0) {
            // y = x, so dragging right by 4 also lowers bottom by 4.
            y = x;
        } else if (y != 0) {
            x = y;
        }
        float left = chooseArea.left;
        float right = chooseArea.right + x;
        float top = chooseArea.top;
        float bottom = chooseArea.bottom + y;
        if (right <= src.right && right >= left + 30
                && bottom <= src.bottom && bottom >= top + 30) {
            chooseArea.set(left, top, right, bottom);
        } else {

            // x、y的界限处理
            if (right > src.right) {
                right = src.right;
                bottom = chooseArea.bottom;
            }
            if (bottom > src.bottom) {
                bottom = src.bottom;
                right = chooseArea.right;
            }
            // 对矩形的位置调整
            right = right < left + 30 ? left + 30 : right;
            bottom = bottom < top + 30 ? top + 30 : bottom;
            chooseArea.set(left, top, right, bottom);
        }
        // 设置4个点的位置
        setPressRecLoc();
    }
    
    
    /**更新点的位置 四个拉伸点*/
    private void setPressRecLoc() {
        //按照选择区域的实际位置
        recLT.set(chooseArea.left - 5, chooseArea.top - 5, chooseArea.left + 5, chooseArea.top + 5);
        // Each handle is a 10 by 10 square centred on its corner; isInRect widens it for
        // hit-testing.
        recLB.set(chooseArea.left - 5, chooseArea.bottom - 5, chooseArea.left + 5, chooseArea.bottom + 5);
        recRT.set(chooseArea.right - 5, chooseArea.top - 5, chooseArea.right + 5, chooseArea.top + 5);
        recRB.set(chooseArea.right - 5, chooseArea.bottom - 5, chooseArea.right + 5, chooseArea.bottom + 5);
    }
    /** 查看 界限判断*/
    public boolean judgeLocation(float x, float y) {
        // The 10 px inset leaves a band along the edges where a touch falls through to the handle
        // test.
        float left = getchooseArea().left;
        float top = getchooseArea().top;
        float right = getchooseArea().right;
        float bottom = getchooseArea().bottom;
        //判断一个x,y是否在点击的选框内
        return x > left + 10 && x < right - 10 && y > top + 10 && y < bottom - 10;
    }
    //绘制选择框、拉伸点和阴影
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //还没有图片（如读不出的图片）时没有选择框可画
        if (src == null) {
            return;
        }
        //重设ChooseArea
        if (firstFlag) {
            // imageScale replaces whatever box was there, and the shade strips are not recomputed
            // on this draw.
            imageScale();
            firstFlag = false;
            // Red is the idle colour of the box outline.
            mPaint.setColor(Color.RED);
        }
        //设置阴影部分的区域
        else {
            set_LeftArea_Alpha();
        }

        canvas.drawRect(chooseArea, mPaint);
        // The same paint is reused for the handles, so it stays blue after each draw until a touch
        // event or a firstFlag draw sets it again.
        mPaint.setColor(Color.BLUE);
        //draw选择块的点击拉伸点
        canvas.drawRect(recLT, mPaint);
        canvas.drawRect(recLB, mPaint);
        canvas.drawRect(recRT, mPaint);
        canvas.drawRect(recRB, mPaint);
        
        // leftAreaPaint keeps Paint's default black with alpha 25, so these strips darken the
        // image outside the box.
        canvas.drawRect(leftRectL, leftAreaPaint);
        canvas.drawRect(leftRectR, leftAreaPaint);
        canvas.drawRect(leftRectT, leftAreaPaint);
        canvas.drawRect(leftRectB, leftAreaPaint);
    }

    public void set_LeftArea_Alpha(){
        //设置选择区域四周的阴影遮罩区域
    	leftRectL.set(src.left, src.top, chooseArea.left, src.bottom);
    	leftRectR.set(chooseArea.right, src.top, src.right, src.bottom);
    	leftRectT.set(chooseArea.left, src.top, chooseArea.right, chooseArea.top);
    	leftRectB.set(chooseArea.left, chooseArea.bottom, chooseArea.right, src.bottom);
    }
    
    /**
     * 图像旋转
     * 
     * @param p 要旋转的图片
     * @param degree 旋转角度
     */
    public void rotate(Bitmap p, float degree) {
        // 获得matrix
        matrix = getImageMatrix();
        // 为matrix设置旋转度
        matrix.setRotate(degree);
        // 根据图片生成Bitmap
        bitMap = Bitmap.createBitmap(p, 0, 0, p.getWidth(), p.getHeight(), matrix, true);

        // setRotate replaces the matrix's previous contents with a plain rotation, and
        // createBitmap sizes the result to the rotated bounds, so 90 degrees swaps width and
        // height.
        int w = bitMap.getWidth();
        int h = bitMap.getHeight();
        // The thumbnail target is capped at the display width minus 80 and the display height
        // minus 300.
        if (w > Constant.getDispWidth(super.getContext()) - 80)
            w = Constant.getDispWidth(super.getContext()) - 80;
        if(h >Constant.getDispHeight(super.getContext()) -300)
            h =Constant.getDispHeight(super.getContext()) -300;

        bitMap = BitmapUtilities.getBitmapThumbnail(bitMap, w, h);
        // init resets the box, handles and paints and sets firstFlag, so the rotated image gets a
        // fresh centred box.
        init();
        // setImageBitmap copies the thumbnail again and sets src to its intrinsic size.
        setImageBitmap(bitMap);

    }
}
