package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.Survey

@Dao
abstract class SurveyDao : BaseDao<Survey> {
    @Query("DELETE FROM Survey")
    abstract fun deleteAll()

    @Query("SELECT * FROM Survey WHERE id =:surveyId")
    abstract fun getSurvey(surveyId: String?): Survey?
}
