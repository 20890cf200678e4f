/*
 * Carries a scanned card's code and serial number across a Parcel. writeToParcel writes code then
 * serialNumber, and CREATOR reads them back in that same order, so both must change together. A
 * null string read back throws through the non-null assertion.
 */
package com.melnono.quickapptelecom.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Carte scannée : le code lu et son numéro de série
 */
data class CardInfo(
    val code: String,
    val serialNumber: String
) : Parcelable {

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<CardInfo> {
            override fun createFromParcel(parcel: Parcel): CardInfo {
                return CardInfo(parcel.readString()!!, parcel.readString()!!)
            }
            override fun newArray(size: Int): Array<CardInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(serialNumber)
    }
}
