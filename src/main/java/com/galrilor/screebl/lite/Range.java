/*
 * Holds the plain integer state of a selectable range: the spectrum that sets the full scale, the
 * current lower and upper bound values, and optional limits on each bound and on the distance
 * between them. It only stores and returns values and does no checking of its own. RangeBar reads
 * these fields to draw and clamps new bound values against them during touch drags.
 */
package com.galrilor.screebl.lite;

public class Range {

  /**
   * Sentinel for an unset limit; RangeBar skips any limit equal to -1, so -1 itself cannot act as
   * a real limit.
   */
  public static final int UNDEFINED_RANGE = -1;
  
  
  /**
   * Defaults give a 0 to 100 scale that bound values are mapped onto.
   */
  protected int mSpectrumMin = 0;
  protected int mSpectrumMax = 100;
  /**
   * Limits on the width of the selection, that is upper bound minus lower bound, rather than on
   * either bound.
   */
  protected int mRangeMin = UNDEFINED_RANGE;
  protected int mRangeMax = UNDEFINED_RANGE;
  
  /**
   * Left at the int default of 0, as is the upper bound value, until a setter or the full
   * constructor assigns it.
   */
  protected int mLowerBoundValue;
  protected int mLowerBoundMax = UNDEFINED_RANGE;
  protected int mLowerBoundMin = UNDEFINED_RANGE;
  
  protected int mUpperBoundValue;
  protected int mUpperBoundMax = UNDEFINED_RANGE;
  protected int mUpperBoundMin = UNDEFINED_RANGE;
  
  public Range(){
    
  }

  /**
   * Stores every argument as given, with no ordering or range checks.
   */
  public Range(int pSpectrumMin, int pSpectrumMax, int pRangeMin, int pRangeMax,
      int pLowerBoundValue, int pLowerBoundMin, int pLowerBoundMax,
      int pUpperBoundValue, int pUpperBoundMin, int pUpperBoundMax) {
    super();
    mSpectrumMin = pSpectrumMin;
    mSpectrumMax = pSpectrumMax;
    mRangeMin = pRangeMin;
    mRangeMax = pRangeMax;
    mLowerBoundValue = pLowerBoundValue;
    mLowerBoundMin = pLowerBoundMin;
    mLowerBoundMax = pLowerBoundMax;
    mUpperBoundValue = pUpperBoundValue;
    mUpperBoundMin = pUpperBoundMin;
    mUpperBoundMax = pUpperBoundMax;
  }

  public int getSpectrumMin() {
    return mSpectrumMin;
  }

  public void setSpectrumMin(int pSpectrumMin) {
    mSpectrumMin = pSpectrumMin;
  }

  public int getSpectrumMax() {
    return mSpectrumMax;
  }

  public void setSpectrumMax(int pSpectrumMax) {
    mSpectrumMax = pSpectrumMax;
  }

  public int getRangeMin() {
    return mRangeMin;
  }

  public void setRangeMin(int pRangeMin) {
    mRangeMin = pRangeMin;
  }

  public int getRangeMax() {
    return mRangeMax;
  }

  public void setRangeMax(int pRangeMax) {
    mRangeMax = pRangeMax;
  }

  public int getLowerBoundValue() {
    return mLowerBoundValue;
  }

  public void setLowerBoundValue(int pLowerBoundValue) {
    mLowerBoundValue = pLowerBoundValue;
  }

  public int getLowerBoundMax() {
    return mLowerBoundMax;
  }

  public void setLowerBoundMax(int pLowerBoundMax) {
    mLowerBoundMax = pLowerBoundMax;
  }

  public int getLowerBoundMin() {
    return mLowerBoundMin;
  }

  public void setLowerBoundMin(int pLowerBoundMin) {
    mLowerBoundMin = pLowerBoundMin;
  }

  public int getUpperBoundValue() {
    return mUpperBoundValue;
  }

  public void setUpperBoundValue(int pUpperBoundValue) {
    mUpperBoundValue = pUpperBoundValue;
  }

  public int getUpperBoundMax() {
    return mUpperBoundMax;
  }

  public void setUpperBoundMax(int pUpperBoundMax) {
    mUpperBoundMax = pUpperBoundMax;
  }

  public int getUpperBoundMin() {
    return mUpperBoundMin;
  }

  public void setUpperBoundMin(int pUpperBoundMin) {
    mUpperBoundMin = pUpperBoundMin;
  }
  
  
  
}
