package mah.production.ve.repository.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * insert update delete 需要在IO线程进行
 */
@Dao
interface ProductionDao {

    /**
     * 插入草稿，如果存在则替换
     * @param pro 草稿详情
     */
    @Insert(onConflict = REPLACE)
    fun insertProduct(pro: Production): Completable

    /**
     * 获取所有草稿
     */
    @Query("select * from production")
    fun getAllProduct() : Single<List<Production>>

    /**
     * 获取草稿详情
     * @param id 草稿id
     */
    @Query("select * from production where id = :id")
    fun getProductById(id: String): Flowable<Production>


    /**
     * 删除所有草稿
     */
    @Query("DELETE FROM production")
    fun deleteAllProductions(): Completable

}
