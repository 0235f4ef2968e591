/*
 * Carries an id, title, mutable subtitle and url, and flattens them into a Parcel so Android can
 * pass the item between components.
 */
package `in`.belriren.d

import android.os.Parcel
import android.os.Parcelable

data class DPlayItem constructor(val id:String,val title:String,var subtitle:String,val  url:String): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(url)
    }

    class Creator : Parcelable.Creator<DPlayItem> {
        override fun createFromParcel(parcel: Parcel): DPlayItem {
           // Reads in the same order writeToParcel writes; a null string fails at !!.
           return DPlayItem(parcel.readString()!!,parcel.readString()!!,parcel.readString()!!,parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<DPlayItem?> {
            return arrayOfNulls(size)
        }

    }
    companion object{
        @JvmField val CREATOR = Creator()
    }
}
