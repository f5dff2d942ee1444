package com.exercise.setlog.domain

import com.exercise.setlog.data.model.ExerciseType
import java.time.LocalDate
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LogFormatsTest {
    @Test
    fun plainTextLogFormatsAndParsesBack() {
        val day = TODAY.minusDays(1)
        val logged = session(
            at(day),
            ex("Bench Press") to listOf(set(135.0, 10), set(135.0, 8).copy(note = "slow"), set(155.0, 5)),
            ex("Pull Up", ExerciseType.BODYWEIGHT) to listOf(set(reps = 10), set(reps = 8)),
            ex("Treadmill Run", ExerciseType.CARDIO) to listOf(set(miles = 2.0, seconds = 1200), set(miles = 1.0, seconds = 600)),
        )
        val text = PlainTextLogCodec.format(listOf(logged), ZONE)
        assertEquals("5/14\nHome\nBench Press. 135lbs. 10x. 8x (slow). 155lbs. 5x.\nPull Up. 10x. 8x.\nTreadmill Run. 2mi 20min. 1mi 10min.", text)

        val parsed = PlainTextLogCodec.parse(text, TODAY).single()
        assertEquals(day to "Home", parsed.date to parsed.locationName)
        assertEquals(logged.orderedExercises.map { it.exercise.name to it.exercise.type }, parsed.exercises.map { it.exerciseName to it.inferredType })
        assertEquals(
            logged.orderedExercises.map { e -> e.orderedSets.map { ParsedSet(it.rawWeightLbs, it.reps, it.distanceMiles, it.durationSeconds, it.note.ifBlank { null }) } },
            parsed.exercises.map { it.sets },
        )
    }

    @Test
    fun plainTextParseRules() {
        val text = "notes before any date\n12/28\nBench 135lbs. 5x. felt heavy. 6x\n"
        val parsed = PlainTextLogCodec.parse(text, LocalDate.of(2024, 1, 3)).single()
        assertEquals(LocalDate.of(2023, 12, 28), parsed.date) // a week past the reference: last year
        assertEquals("Unassigned", parsed.locationName)
        val bench = parsed.exercises.single()
        assertEquals("Bench" to listOf(ParsedSet(135.0, 5)), bench.exerciseName to bench.sets)
        assertEquals("felt heavy. 6x", bench.note) // after the first unknown token all is note
        // A year-less 2/29 goes to the last leap year when the reference year has none.
        assertEquals(LocalDate.of(2024, 2, 29), PlainTextLogCodec.parse("2/29\nRow. 5x", LocalDate.of(2025, 3, 10)).single().date)
    }

    @Test
    fun importCodecDetectsFormatsAndRejectsBadJson() {
        val fenced = "Here you go:\n```json\n{\"format\":\"setlog-import-v1\",\"sessions\":[{\"date\":\"2024-05-14\",\"exercises\":[{\"name\":\"Row\"}]}]}\n```\nEnjoy"
        val import = SetLogImportCodec.decodeAuto(fenced) as DecodedJsonPayload.NestedImport
        assertEquals("Row", import.payload.sessions.single().exercises.single().name)
        assertTrue(SetLogImportCodec.decodeAuto("{\"sessionExercises\":[]}") is DecodedJsonPayload.FullBackup)
        // Prose after the closing brace, with no fence, is dropped too.
        val trailing = SetLogImportCodec.decodeAuto("{\"gyms\":[{\"name\":\"Home\"}]}\nThat is all.") as DecodedJsonPayload.NestedImport
        assertEquals("Home", trailing.payload.gyms.single().name)

        assertThrows(IllegalArgumentException::class.java) { SetLogImportCodec.decodeAuto("  ") }
        assertThrows(IllegalArgumentException::class.java) { SetLogImportCodec.decodeAuto("[1, 2]") }
        assertThrows(SerializationException::class.java) { SetLogImportCodec.decodeAuto("{\"sessions\": [{\"exercises\": ") }
        assertThrows(SerializationException::class.java) { SetLogImportCodec.decodeAuto("{\"runs\":[{\"date\":\"2024-05-14\"}]}") }
    }
}
