/*
 * Room entity for a draft that also implements Parcelable by hand. writeToParcel and the Parcel
 * constructor must handle the fields in the same order: id, path, type, the four nullable Ints,
 * then updateTime. Any field added to the entity has to be added in both places, in the same
 * position.
 */
package mah.production.ve.repository.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 草稿Entity
 *
 * @param id 草稿id
 * @param path 文件位置
 * @param type 类型, video/jpg/gif
 * @param width 宽
 * @param height 高
 * @param rotation 视频旋转角度
 * @param duration 视频/音频的播放时间
 * @param updateTime 最近修改时间
 */
@Entity
data class Production(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val path: String,
    val type: Int = TYPE_VIDEO,
    val width: Int? = null,
    val height: Int? = null,
    val rotation: Int? = null,
    val duration: Int? = null,
    val updateTime: Long = System.currentTimeMillis()
) : Parcelable {

    /**
     * Values for the type column.
     */
    companion object {
        const val TYPE_VIDEO = 0
        const val TYPE_GIF = 1
        const val TYPE_IMAGE = 2

        @JvmField
        val CREATOR = object : Parcelable.Creator<Production> {
            override fun createFromParcel(parcel: Parcel): Production {
                return Production(parcel)
            }

            override fun newArray(size: Int): Array<Production?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. A null id or path comes back as an empty
     * string, not null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(path)
        parcel.writeInt(type)
        // writeValue stores a type tag with each value, so a null width reads back as null rather
        // than as 0.
        parcel.writeValue(width)
        parcel.writeValue(height)
        parcel.writeValue(rotation)
        parcel.writeValue(duration)
        parcel.writeLong(updateTime)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
