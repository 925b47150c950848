/*
 * Public-field holder for one row of flash data, with a debug string that passes every data byte
 * through getHex.
 */
package com.tallerix.w05.ble.update;

public class OTAFlashRowModel {

  public int mArrayId;
  public String mRowNo;
  public int mDataLength;
  public byte[] mData;
  public int mRowCheckSum;
  public boolean mRowEnd;

  @Override public String toString() {
    return "mArrayId: " + mArrayId + " mRowNo: " + mRowNo + " mDataLength:" + mDataLength
        + " mData:" + getDataString() + " mRowCheckSum:" + mRowCheckSum + " mRowEnd:" + mRowEnd;
  }

  public String getDataString() {
    StringBuilder s = new StringBuilder("");
    // mData must be non-null here, or this throws NullPointerException.
    for (int i = 0; i < mData.length; i++) {
      s.append("" + getHex(mData[i]));
    }

    return s.toString();
  }

  // Reinterprets the decimal digits of the value as hex digits (BCD-style).
  private static int getHex(int in) {
    // For 18 this gives 1*16+8=24, which getDataString appends as the decimal text 24.
    return in / 10 * 16 + in % 10;
  }
}
