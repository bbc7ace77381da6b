/*
 * Draws a horizontal guide bar, a highlighted segment between a lower and an upper bound value, a
 * thumb at each bound with a value label, a middle thumb, and an optional sensor marker. All
 * values live in a shared Range object and are mapped to pixels by their fraction of the spectrum
 * times the width inside the padding. A touch picks the nearest of the three handles, the drag
 * moves it, and validateBounds clamps the result before storing it in the Range. Listeners are
 * notified only when the finger lifts.
 */
package com.galrilor.screebl.lite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view that allows the user to specify a range using two draggable arrows.
 */
public class RangeBar extends View {

  
  /**
   * At most one of these flags is set, and only on ACTION_DOWN; while one is set, trackTouchEvent
   * keeps moving that handle instead of choosing the closest one again.
   */
  private boolean mDraggingLowerBound = false;
  private boolean mDraggingUpperBound = false;
  private boolean mDraggingRange = false;
  
  /**
   * Suffix appended to each bound label.
   */
  private String mValueUnits = "";
  
  /**
   * Height in pixels of the guide and the range segment, centred vertically on the thumb.
   */
  public static final int GUIDE_THICKNESS = 20;
  
  /**
   * Notified from ACTION_UP only; ACTION_CANCEL does not notify.
   */
  private List<ValuesChangeListener> mValuesChangeListeners = new ArrayList<ValuesChangeListener>();
  
  /**
   * Shared state for drawing, hit testing and validation; the public setters write straight into
   * it.
   */
  Range mRange;
        
  Drawable mThumb;
  Drawable mRangeThumb;
        
  Drawable mThumbPressed;
  Drawable mThumbSelected;
  
  PaintDrawable mGuideDrawable;
  PaintDrawable mRangeDrawable;
  
  /**
   * The brighter in-colour is used when the sensor value lies strictly between the two bounds.
   */
  Paint mRangeSensorInColor;
  Paint mRangeSensorOutColor;
  
  Paint mValueLabelColor;
  Paint mSensorPaint;
  
  int mSensorValue;
  boolean mDrawSensor;
  
  public RangeBar(Context pContext) {
    // Chains through the two-argument constructor with null attributes and then to the
    // three-argument one with style 0.
    this(pContext, null);
  }

  public RangeBar(Context pContext, AttributeSet pAttrs, int pDefStyle) {
    super(pContext, pAttrs, pDefStyle);
    
    // Starts from a default Range with a 0 to 100 spectrum and no limits.
    mRange = new Range();
    
    mThumb = pContext.getResources().getDrawable(R.drawable.seek_thumb_normal);
    mRangeThumb = pContext.getResources().getDrawable(R.drawable.range_thumb);
    mThumbPressed = pContext.getResources().getDrawable(R.drawable.seek_thumb_pressed);
    mThumbSelected = pContext.getResources().getDrawable(R.drawable.seek_thumb_selected);
    
    mGuideDrawable = new PaintDrawable();
    mGuideDrawable.setCornerRadius(3);
    mGuideDrawable.getPaint().setARGB(255, 127, 127, 127);
    
    mRangeDrawable = new PaintDrawable();
    mRangeDrawable.setCornerRadius(3);
    // An alpha of 127 makes the segment half transparent over the grey guide.
    mRangeDrawable.getPaint().setARGB(127, 168, 253, 0);
    
    mRangeSensorInColor = new Paint();
    mRangeSensorInColor.setARGB(220, 168, 253, 0);
    
    mRangeSensorOutColor = new Paint();
    mRangeSensorOutColor.setARGB(127, 168, 253, 0);
    
    mValueLabelColor = new Paint();
    mValueLabelColor.setARGB(255, 180, 180, 180);
    
    mSensorPaint = new Paint();
    mSensorPaint.setARGB(255, 180, 180, 180);
  
  }
  
  public RangeBar(Context pContext, AttributeSet pAttrs) {
      this(pContext, pAttrs, 0);
  }

  

  @Override
  protected void onDraw(Canvas pCanvas) {
    super.onDraw(pCanvas);
           
    int lGdBndsLft = getPaddingLeft();
    int lGdBndsRt = getWidth() - getPaddingRight();
    // Centres the guide on the thumb. For example, with a thumb height of 48 the guide runs from
    // paddingTop + 14 to paddingTop + 34, around the thumb's middle at 24.
    int lGdBndsTp = getPaddingTop() + ((mThumb.getIntrinsicHeight() / 2) - (GUIDE_THICKNESS / 2));
    int lGdBndsBtm = lGdBndsTp + GUIDE_THICKNESS;
    
    mGuideDrawable.setBounds(lGdBndsLft, lGdBndsTp, lGdBndsRt, lGdBndsBtm);
    mGuideDrawable.draw(pCanvas);
    
    Paint lRangePaint = mRangeSensorOutColor;
    // Strict comparisons, so a sensor value equal to either bound counts as outside.
    if(this.mDrawSensor && mSensorValue > mRange.getLowerBoundValue() && mSensorValue < mRange.getUpperBoundValue()){
      lRangePaint = mRangeSensorInColor;
    }
    
    int lRngBndsLft = getPaddingLeft() + getLowerBoundPos();
    int lRngBndsRt = getPaddingLeft() + getUpperBoundPos();
    int lRngBndsTp = getPaddingTop() + ((mThumb.getIntrinsicHeight() / 2) - (GUIDE_THICKNESS / 2));
    int lRngBndsBtm = lRngBndsTp + GUIDE_THICKNESS;
    
    // Copies the chosen paint into the drawable on every draw, so the colour follows the current
    // sensor value.
    mRangeDrawable.getPaint().set(lRangePaint);
    mRangeDrawable.setBounds(lRngBndsLft, lRngBndsTp, lRngBndsRt, lRngBndsBtm);
    mRangeDrawable.draw(pCanvas);
    
    if(mDrawSensor){
      int lSensorX = getPaddingLeft() + calculatePositionOnGuide(mSensorValue);
      
      // Twelve floats make three line segments for drawLines: apex to bottom left, bottom left to
      // bottom right, and bottom right back to the apex. Together they form a triangle 12 px wide
      // and 8 px tall just below the guide.
      float[] lSensorTrng = new float[]{
          lSensorX, lGdBndsBtm,
          lSensorX - 6, lGdBndsBtm + 8,
          lSensorX - 6, lGdBndsBtm + 8,
          lSensorX + 6, lGdBndsBtm + 8,
          lSensorX + 6, lGdBndsBtm + 8,
          lSensorX, lGdBndsBtm
      };
      
      pCanvas.drawLines(lSensorTrng, mSensorPaint);
    }
    
    
    //range thumb in the middle of the range...
    
    int lRTBndsLft = lRngBndsLft + (((lRngBndsRt - lRngBndsLft) / 2) - (mRangeThumb.getIntrinsicWidth() / 2));
    // Centres the range thumb on the segment's midpoint: left = segment left + half the segment
    // width − half the thumb width.
    int lRTBndsRt = lRngBndsLft + (((lRngBndsRt - lRngBndsLft) / 2) + (mRangeThumb.getIntrinsicWidth() / 2));
    int lRTBndsTp = getPaddingTop();
    int lRTBndsBtm = lRTBndsTp + mRangeThumb.getIntrinsicHeight();
    mRangeThumb.setBounds(lRTBndsLft, lRTBndsTp, lRTBndsRt, lRTBndsBtm);
    mRangeThumb.draw(pCanvas);
    
    
    //lower bound thumb...
    int lLBBndsLft = getPaddingLeft() + getLowerBoundPos() - (mThumb.getIntrinsicWidth() / 2);
    // The left edge was shifted half a thumb to the left, so the thumb is centred on the bound's
    // pixel position.
    int lLBBndsRt = lLBBndsLft + mThumb.getIntrinsicWidth();
    int lLBBndsTp = getPaddingTop();
    int lLBBndsBtm = lLBBndsTp + mThumb.getIntrinsicHeight();
    mThumb.setBounds(lLBBndsLft, lLBBndsTp, lLBBndsRt, lLBBndsBtm);
    mThumb.draw(pCanvas);
    
    drawValueLabel(pCanvas, mRange.getLowerBoundValue(), lLBBndsLft, lLBBndsTp);
    
    //upper bound thumb...
    int lUBBndsLft = getPaddingLeft() + getUpperBoundPos() - (mThumb.getIntrinsicWidth() / 2);
    int lUBBndsRt = lUBBndsLft + mThumb.getIntrinsicWidth();
    int lUBBndsTp = getPaddingTop();
    int lUBBndsBtm = lUBBndsTp + mThumb.getIntrinsicHeight();
    // The same mThumb drawable is reused for both bounds, so its bounds must be set again right
    // before each draw.
    mThumb.setBounds(lUBBndsLft, lUBBndsTp, lUBBndsRt, lUBBndsBtm);
    mThumb.draw(pCanvas);
    
    drawValueLabel(pCanvas, mRange.getUpperBoundValue(), lUBBndsLft, lUBBndsTp);
    
  }
  
  private void drawValueLabel(Canvas pCanvas, int pValue, float pLeftBnds, float pTopBnds){
    TextPaint lTP = new TextPaint();
    Rect lTextBounds = new Rect();
    String lStr = String.valueOf(pValue) + mValueUnits;
    lTP.getTextBounds(lStr, 0, lStr.length(), lTextBounds);
    // Centres the text over the thumb and puts its baseline 5 px above the thumb's top. For
    // example, thumb left 100, width 40 and text bounds centre 12 give x = 100 + 20 − 12 = 108.
    pCanvas.drawText(lStr, pLeftBnds + (mThumb.getIntrinsicWidth() / 2) - lTextBounds.centerX(), pTopBnds - 5, mValueLabelColor);
  }
  
  /**
   * Register to receive notifications when the lower and upper bound values change.
   */
  public void registerValuesChangeListener(ValuesChangeListener pListener){
    // Null is ignored; duplicates are not, so a listener added twice is notified twice.
    if(pListener != null){
      mValuesChangeListeners.add(pListener);
    }
  }
  
  /**
   * Unregister to stop receiving notifications when the lower and upper bound values change.
   */
  public void unregisterValuesChangeListener(ValuesChangeListener pListener){
    // List.remove drops only the first matching entry.
    mValuesChangeListeners.remove(pListener);
  }
  
  private int getLowerBoundPos(){
    return(calculatePositionOnGuide(mRange.getLowerBoundValue()));
  }
  
  private int getUpperBoundPos(){
    return(calculatePositionOnGuide(mRange.getUpperBoundValue()));
  }

  /**
   * Translate a value on the spectrum the guide represents to a pixel position on the X-Axis
   * of the guide, relative to its left padding.
   */
  
  private int calculatePositionOnGuide(int pXPos){
    // Maps a value to pixels as (value − spectrumMin) / (spectrumMax − spectrumMin) × inner width,
    // truncated. For example, spectrum 0..100, width 500 and 25 px padding on each side give an
    // inner width of 450, and value 40 maps to 180. Callers add the left padding to get a view x
    // coordinate.
    return((int)(((pXPos - mRange.getSpectrumMin())/((double)(mRange.getSpectrumMax() - mRange.getSpectrumMin()))) * (getWidth() - getPaddingLeft() - getPaddingRight())));
  }
  
  /**
   * Inverse of calculatePositionOnGuide for a view x coordinate: x = 205 with 25 px left padding
   * and a 450 px guide gives 180 / 450 = 0.4, which maps to 40 on a 0..100 spectrum. Touches left
   * of the padding give values below the minimum, which validateBounds then clamps.
   */
  private int calculateBoundValueFromGuidePosition(int pPos){
    int lGdBndsLft = getPaddingLeft();
    int lGdBndsRt = getWidth() - getPaddingRight();
    
    double lScale = (pPos - lGdBndsLft)/((double)(lGdBndsRt - lGdBndsLft));
    
    int lRet = mRange.getSpectrumMin() + (int) ((mRange.getSpectrumMax() - mRange.getSpectrumMin()) * lScale);
    return(lRet);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    
    // An enabled bar consumes every event, so it receives the rest of the gesture.
    boolean lEventHandled = true;
    
    if (!isEnabled()) {
        return false;
    }

    switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A down event both chooses the handle and moves it to the touch point right away.
            setPressed(true);
            trackTouchEvent(event);
            break;

        case MotionEvent.ACTION_CANCEL:
            // A cancel drops the drag without moving anything or notifying listeners.
            clearAllDrags();
            setPressed(false);
            break;

        case MotionEvent.ACTION_MOVE:
            trackTouchEvent(event);
            // Stops a scrolling parent from taking over the gesture while a handle is dragged.
            attemptClaimDrag();
            break;

        case MotionEvent.ACTION_UP:
            // The final position is applied first and the flags are cleared afterwards, so
            // listeners see the values from the last touch point.
            trackTouchEvent(event);
            clearAllDrags();
            dispatchValuesChangedEvent();
            setPressed(false);
            break;
       
        
    }
    
    return(lEventHandled);
  }
  
  private void dispatchValuesChangedEvent(){
    Iterator<ValuesChangeListener> lIter = mValuesChangeListeners.iterator();
    
    while(lIter.hasNext()){
      ValuesChangeListener lListener = lIter.next();
      // A new event is built for each listener from the values current at that moment.
      lListener.onValuesChange(new ValuesChangeEvent(this));
    }
  }
  
  private void clearAllDrags(){
    mDraggingLowerBound = false;
    mDraggingUpperBound = false;
    mDraggingRange = false;
  }
  
  
  private void trackTouchEvent(MotionEvent pEvent){
    
    boolean lLowerBoundHandleClosest = false;
    boolean lRangeHandleClosest = false;
    boolean lUpperBoundHandleClosest = false;
    
    // Each delta is measured in spectrum units from the touched value to a handle: the lower
    // bound, the upper bound, or the midpoint.
    int lLowerBoundHandleDelta = calculateBoundValueFromGuidePosition((int)pEvent.getX()) - mRange.getLowerBoundValue();
    int lLowerBoundHandleDistance = Math.abs(lLowerBoundHandleDelta);
        
    int lUpperBoundHandleDelta = calculateBoundValueFromGuidePosition((int)pEvent.getX()) - mRange.getUpperBoundValue();
    int lUpperBoundHandleDistance = Math.abs(lUpperBoundHandleDelta);
        
    // The midpoint uses integer division: lower 20 and upper 35 give 20 + 7 = 27.
    int lRangeHandleDelta = calculateBoundValueFromGuidePosition((int)pEvent.getX()) - 
          (((mRange.getUpperBoundValue() - mRange.getLowerBoundValue()) / 2) + mRange.getLowerBoundValue());    
    
    // Handles are chosen only when no drag is active. Ties go to the lower bound first, then the
    // middle, then the upper bound. For example, with lower 20, upper 60 and a touch at 30, the
    // distances are 10, 10 and 30, so the lower bound wins.
    if(!mDraggingLowerBound && !mDraggingRange && !mDraggingUpperBound){
      
      int lRangeHandleDistance = Math.abs(lRangeHandleDelta);
      
      if(lLowerBoundHandleDistance <= lUpperBoundHandleDistance && lLowerBoundHandleDistance <= lRangeHandleDistance){
        lLowerBoundHandleClosest = true;
      }
      else if(lRangeHandleDistance <= lLowerBoundHandleDistance && lRangeHandleDistance <= lUpperBoundHandleDistance){
        lRangeHandleClosest = true;
      }
      else if(lUpperBoundHandleDistance <= lLowerBoundHandleDistance && lUpperBoundHandleDistance <= lRangeHandleDistance){
        lUpperBoundHandleClosest = true;
      }
    
    }
    
    // The closest handle is moved on any event, but its flag is only set on ACTION_DOWN, so later
    // events keep that handle.
    if(mDraggingLowerBound || lLowerBoundHandleClosest){
      if(pEvent.getAction() == MotionEvent.ACTION_DOWN){
        mDraggingLowerBound = true;
      }
      
      // Old lower + delta equals the touched value, so the lower bound jumps to the finger while
      // the upper bound stays put.
      validateBounds(mRange.getLowerBoundValue() + lLowerBoundHandleDelta, mRange.getUpperBoundValue(), false);
      
      postInvalidate();
    }
    else if(mDraggingUpperBound || lUpperBoundHandleClosest){
      if(pEvent.getAction() == MotionEvent.ACTION_DOWN){
        mDraggingUpperBound = true;
      }
      
      validateBounds(mRange.getLowerBoundValue(), mRange.getUpperBoundValue() + lUpperBoundHandleDelta, false);
      
      postInvalidate();
      
    }
    else if(mDraggingRange || lRangeHandleClosest){
      if(pEvent.getAction() == MotionEvent.ACTION_DOWN){
        mDraggingRange = true;
      }
      
      // Both bounds shift by the same delta, and maintaining the range keeps the width intact
      // while clamping.
      validateBounds(mRange.getLowerBoundValue() + lRangeHandleDelta, mRange.getUpperBoundValue() + lRangeHandleDelta, true);
      
      postInvalidate();
      
    }
    
  }
  
  /**
   * Applies the checks in a fixed order: bound crossing, spectrum, the four bound limits, range
   * maximum, then range minimum. A later check can undo an earlier one. The result is stored, but
   * redrawing is left to the caller.
   */
  private void validateBounds(int pLowerBoundValue, int pUpperBoundValue, boolean pMaintainRange){
    
    //validate the bounds against each other...
    int lLowerBoundValue = pLowerBoundValue;
    int lUpperBoundValue = pUpperBoundValue;
    
    // Only the bound that changed is pushed back. For example, with lower 20 and upper 50,
    // dragging the lower bound to 55 leaves it at 49.
    if(lLowerBoundValue >= lUpperBoundValue){
      if(mRange.getLowerBoundValue() != lLowerBoundValue){
        lLowerBoundValue = lUpperBoundValue - 1;
      }
      else if(lUpperBoundValue != mRange.getUpperBoundValue()){
        lUpperBoundValue = lLowerBoundValue + 1;
      }
    }
    
    //validate each bound against the spectrum minimum and maximum...
    
    if(lLowerBoundValue < mRange.getSpectrumMin()){
      lLowerBoundValue = mRange.getSpectrumMin();
      if(pMaintainRange){
        lUpperBoundValue = lLowerBoundValue + (pUpperBoundValue - pLowerBoundValue);
      }
    }
    
    if(lUpperBoundValue > mRange.getSpectrumMax()){
      lUpperBoundValue = mRange.getSpectrumMax();
      if(pMaintainRange){
        lLowerBoundValue = lUpperBoundValue - (pUpperBoundValue - pLowerBoundValue);
      }
    }
    
        
    //lower bound minimum is set so validate the lower bound against it...
    if(mRange.getLowerBoundMin() != Range.UNDEFINED_RANGE && lLowerBoundValue < mRange.getLowerBoundMin()){
      lLowerBoundValue = mRange.getLowerBoundMin();
      if(pMaintainRange){
        lUpperBoundValue = lLowerBoundValue + (pUpperBoundValue - pLowerBoundValue);
      }
    }
    
    //lower bound maximum is set so validate the lower bound against it...
    if(mRange.getLowerBoundMax() != Range.UNDEFINED_RANGE && lLowerBoundValue > mRange.getLowerBoundMax()){
      lLowerBoundValue = mRange.getLowerBoundMax();
      if(pMaintainRange){
        lUpperBoundValue = lLowerBoundValue + (pUpperBoundValue - pLowerBoundValue);
      }
    }
    
    //upper bound minimum is set so validate the upper bound against it...
    if(mRange.getUpperBoundMin() != Range.UNDEFINED_RANGE && lUpperBoundValue < mRange.getUpperBoundMin()){
      lUpperBoundValue = mRange.getUpperBoundMin();
      if(pMaintainRange){
        lLowerBoundValue = lUpperBoundValue - (pUpperBoundValue - pLowerBoundValue);
      }
    }
    
    //upper bound maximum is set so validate the upper bound against it...
    if(mRange.getUpperBoundMax() != Range.UNDEFINED_RANGE && lUpperBoundValue > mRange.getUpperBoundMax()){
      lUpperBoundValue = mRange.getUpperBoundMax();
      if(pMaintainRange){
        lLowerBoundValue = lUpperBoundValue - (pUpperBoundValue - pLowerBoundValue);
      }
    }
    
    
    //range maximum is set so validate against it...
    if(mRange.getRangeMax() != Range.UNDEFINED_RANGE && Math.abs(lUpperBoundValue - lLowerBoundValue) > mRange.getRangeMax()){
      if(mRange.getLowerBoundValue() != lLowerBoundValue){
        lLowerBoundValue = lUpperBoundValue - mRange.getRangeMax();
      }
      else if(lUpperBoundValue != mRange.getUpperBoundValue()){
        lUpperBoundValue = lLowerBoundValue + mRange.getRangeMax();
      }
    }
    
    //range minimum is set so validate against it...
    if(mRange.getRangeMin() != Range.UNDEFINED_RANGE && Math.abs(lUpperBoundValue - lLowerBoundValue) < mRange.getRangeMin()){
      if(mRange.getLowerBoundValue() != lLowerBoundValue){
        lLowerBoundValue = lUpperBoundValue - mRange.getRangeMin();
      }
      else if(lUpperBoundValue != mRange.getUpperBoundValue()){
        lUpperBoundValue = lLowerBoundValue + mRange.getRangeMin();
      }
    }
    
    // This is the only place where touch input changes the stored bounds.
    mRange.setLowerBoundValue(lLowerBoundValue);
    mRange.setUpperBoundValue(lUpperBoundValue);
  }
  
  private void attemptClaimDrag() {
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
  }
  
  @Override
  protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
    
    // The height fits the thumb plus the vertical padding.
    setMeasuredDimension(measureWidth(pWidthMeasureSpec), mThumb.getIntrinsicHeight() + getPaddingBottom() + getPaddingTop());
    
  }
  
  private int measureWidth(int measureSpec) {
    // Takes the spec size whatever the mode, so WRAP_CONTENT also receives the full available
    // width.
    return MeasureSpec.getSize(measureSpec);
  }

  public Drawable getThumb() {
    return mThumb;
  }

  public void setThumb(Drawable pThumb) {
    // The new drawable sets the measured height and the thumb positions from the next measure and
    // draw onward; no redraw or re-layout is requested here.
    mThumb = pThumb;
  }

  /* getters and setters...*/
  public int getSpectrumMin() {
    return mRange.getSpectrumMin();
  }

  public void setSpectrumMin(int pSpectrumMin) {
    // These setters store values directly without validateBounds and without notifying listeners.
    // postInvalidate schedules a redraw and can be called from any thread.
    mRange.setSpectrumMin(pSpectrumMin);
    postInvalidate();
  }

  public int getSpectrumMax() {
    return mRange.getSpectrumMax();
  }

  public void setSpectrumMax(int pSpectrumMax) {
    mRange.setSpectrumMax(pSpectrumMax);
    postInvalidate();
  }

  public int getLowerBoundValue() {
    return mRange.getLowerBoundValue();
  }

  public void setLowerBoundValue(int pLowerBoundValue) {
    // The value is not checked against the upper bound or any limit.
    mRange.setLowerBoundValue(pLowerBoundValue);
    postInvalidate();
  }

  public int getLowerBoundMax() {
    return mRange.getLowerBoundMax();
  }

  public void setLowerBoundMax(int pLowerBoundMax) {
    mRange.setLowerBoundMax(pLowerBoundMax);
    postInvalidate();
  }

  public int getLowerBoundMin() {
    return mRange.getLowerBoundMin();
  }

  public void setLowerBoundMin(int pLowerBoundMin) {
    mRange.setLowerBoundMin(pLowerBoundMin);
    postInvalidate();
  }

  public int getUpperBoundValue() {
    return mRange.getUpperBoundValue();
  }

  public void setUpperBoundValue(int pUpperBoundValue) {
    mRange.setUpperBoundValue(pUpperBoundValue);
    postInvalidate();
  }

  public int getUpperBoundMax() {
    return mRange.getUpperBoundMax();
  }

  public void setUpperBoundMax(int pUpperBoundMax) {
    mRange.setUpperBoundMax(pUpperBoundMax);
    postInvalidate();
  }

  public int getUpperBoundMin() {
    return mRange.getUpperBoundMin();
  }

  public void setUpperBoundMin(int pUpperBoundMin) {
    mRange.setUpperBoundMin(pUpperBoundMin);
    postInvalidate();
  }
  
  public int getRangeMin() {
    return mRange.getRangeMin();
  }

  public void setRangeMin(int pRangeMin) {
    mRange.setRangeMin(pRangeMin);
    postInvalidate();
  }

  public int getRangeMax() {
    return mRange.getRangeMax();
  }

  public void setRangeMax(int pRangeMax) {
    mRange.setRangeMax(pRangeMax);
    postInvalidate();
  }
  
  public String getValueUnits() {
    return mValueUnits;
  }

  public void setValueUnits(String pValueUnits) {
    // The labels pick up the new units on the next redraw, which this setter does not request.
    mValueUnits = pValueUnits;
  }
  
  public int getSensorValue() {
    return mSensorValue;
  }

  public void setSensorValue(int pSensorValue) {
    // The marker and segment colour change only while mDrawSensor is true.
    this.mSensorValue = pSensorValue;
    postInvalidate();
  }

  public boolean isDrawSensor() {
    return mDrawSensor;
  }

  public void setDrawSensor(boolean pDrawSensor) {
    mDrawSensor = pDrawSensor;
    postInvalidate();
  }
  
  public Range getRange() {
    // Returns the live object, so changes made to it show up on the next redraw.
    return mRange;
  }

  public void setRange(Range pRange) {
    // The new Range must not be null, because drawing and touch handling call its getters.
    mRange = pRange;
    postInvalidate();
  }

  /**
   * ValuesChangeEvent is an event that will be dispatched when the user changes the values of the 
   * lower or upper bounds.  The class provides mLowerBoundValue and mUpperBoundValue properties that
   * will contain the lower and upper bounds respectively.
   *
   */
  public static class ValuesChangeEvent{

    /**
     * The values are copied when the event is created, so later drags do not change them.
     */
    public int mLowerBoundValue;
    public int mUpperBoundValue;
    
    public ValuesChangeEvent(RangeBar pRangeBar){
      mLowerBoundValue = pRangeBar.getLowerBoundValue();
      mUpperBoundValue = pRangeBar.getUpperBoundValue();
    }
    
  }
  
  /**
   * Called from onTouchEvent, so it runs on the thread that delivers touch events to this view.
   */
  public static abstract class ValuesChangeListener{

    /**
     * dispatched by the RangeBar when the user changes the lower or upper bounds.  These values are indicative of
     * the range of numbers a user has chosen using the RangeBar.
     */
    public abstract void onValuesChange(ValuesChangeEvent pEvent);

  }


}
