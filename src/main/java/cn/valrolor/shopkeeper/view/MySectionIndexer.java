package cn.valrolor.shopkeeper.view;

import android.widget.SectionIndexer;

import java.util.Arrays;

public class MySectionIndexer implements SectionIndexer {
	  private String[] mSections;
	  private int[] mPositions;
	  private int mCount;

	  /**
	   * Works on the caller's sections array in place: nulls become "" and the rest are trimmed. A
	   * null count throws on unboxing. Example: counts {2,3,1} give positions {0,2,5} and mCount
	   * 6.
	   */
	  public void bindData(String[] sections, Integer[] counts) {
	    if ((sections == null) || (counts == null))
	      throw new NullPointerException();
	    if (sections.length != counts.length) {
	      throw new IllegalArgumentException("The sections and counts arrays must have the same length");
	    }
	    mSections = sections;
	    mPositions = new int[counts.length];
	    int position = 0;
	    for (int i = 0; i < counts.length; i++) {
	      if (mSections[i] == null) {
	        mSections[i] = "";
	      }
	      else {
	        mSections[i] = mSections[i].trim();
	      }

	      mPositions[i] = position;
	      position = position + counts[i];
	    }
	    mCount = position;
	  }
	  public Object[] getSections() {
	    return mSections;
	  }

	  /**
	   * Before bindData, mSections is null and this throws.
	   */
	  public int getPositionForSection(int section) {
	    if ((section < 0) || (section >= mSections.length)) {
	      return -1;      
	    }
	    return mPositions[section];
	  }

	  public int getSectionForPosition(int position)
	  {
	    if ((position < 0) || (position >= mCount))
	      return -1;
	    int index = Arrays.binarySearch(mPositions, position);
	    while ((index >= 0) && (index + 1 < mPositions.length) && (mPositions[index + 1] == position))
	      index++;

	    // A miss returns -(insertion)-1, so -index-2 is the section starting before position.
	    // Example: position 3 in {0,2,5} gives section 1. With zero counts, equal starts resolve to
	    // the last of them, the section that holds the position.
	    return index >= 0 ? index : -index - 2;
	  } 
}
