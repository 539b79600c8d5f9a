package com.melrelix.web.component

import com.melrelix.web.data.TimeBean

/** The times of day a job runs at. */
class SchedulesField : ListField<TimeBean, TimeField>() {
    init {
        addClassName("bc-schedules")
    }

    override fun newField(editable: Boolean) = TimeField()

    override fun isValid(field: TimeField) = field.value?.time != null
}
