package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.FeedingRecord

const val FIRST_FEEDING_VOLUME_ML = 100

// Volume of the most recently started record that has one, else the first-feeding default.
fun defaultFeedingVolumeMl(records: List<FeedingRecord>): Int {
    // Records without a volume are ignored; if none remain, 100 mL is used. On equal startedAt,
    // the first in list order wins.
    return records
        .asSequence()
        .filter { it.volumeMl != null }
        .maxByOrNull { it.startedAt }
        ?.volumeMl
        ?: FIRST_FEEDING_VOLUME_ML
}
