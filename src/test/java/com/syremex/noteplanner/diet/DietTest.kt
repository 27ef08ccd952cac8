/*
 * Checks the diet features end to end. Profiles and meal or weight logs are written through
 * AppStore, then read back through the Diet helpers that compute plans, intake and the current
 * weight. Each test that uses a store builds its own over a new temporary file, so no state
 * carries from one test to the next. The shared profile runs 70 days from jan1, goes from 80 to 70
 * kg and trains on days 2, 4 and 6, and the expected figures below are derived from it.
 */
package com.syremex.noteplanner.diet

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.logic.Diet
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietKind
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.DietProfile
import com.syremex.noteplanner.model.MealItem
import com.syremex.noteplanner.model.MealType
import com.syremex.noteplanner.ui.MealDraft
import com.syremex.noteplanner.ui.mealLog
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DietTest {
    /**
     * Each call makes a new temporary directory, so one test's writes never reach another test's
     * store.
     */
    private fun store() = AppStore(File(Files.createTempDirectory("np-diet").toFile(), "data.json"))

    private val jan1 = Dates.ms(LocalDate.of(2025, 1, 1))
    /**
     * This is a 10 kg loss over ten weeks, 1 kg a week, and the plan test expects no warning for
     * it.
     */
    private val profile = DietProfile(
        uid = Diet.PROFILE_ID, sexRaw = 0, birthYear = 1990, heightCm = 175.0, startWeight = 80.0, goalWeight = 70.0,
        startDate = jan1, endDate = Dates.addDays(jan1, 70), activityRaw = 1, workoutDays = listOf(2, 4, 6),
    )

    @Test
    fun `a profile saved under PROFILE_ID is found, and an edit replaces it`() {
        val store = store()
        store.upsertDietProfile(profile)
        // The second upsert reuses the uid that Diet.profile finds, so the store keeps a single
        // profile with the new goal instead of gaining a second one.
        store.upsertDietProfile(Diet.profile(store.current)!!.copy(goalWeight = 74.0))
        assertEquals(listOf(74.0), store.current.diets.map { it.goalWeight })
        // Per-day workouts keep only days that differ from the base and are workout days.
        val gym = profile.copy(workoutRaw = Diet.Workout.GYM.raw)
        val days = mapOf(2 to Diet.Workout.GYM, 4 to Diet.Workout.JOG, 5 to Diet.Workout.SWIM)
        // With a base of GYM and workout days 2, 4 and 6: day 2 matches the base and is dropped,
        // day 5 is not a workout day and is dropped, so only day 4's JOG remains.
        assertEquals(mapOf(4 to Diet.Workout.JOG.raw), Diet.withDayWorkouts(gym, days).dayWorkouts)
    }

    @Test
    fun `the plan follows the current weight and warns about a fast loss`() {
        val plan = Diet.plan(profile, Diet.currentWeight(profile, emptyList()), jan1)
        // BMR 800 + 1093.75 − 175 + 5; TDEE × 1.375; intake TDEE − 1100 × 0.75, to tens.
        assertEquals(listOf(1724, 2370, 1550), listOf(plan.bmr, plan.tdee, plan.intake))
        assertTrue(plan.warnings.isEmpty())
        assertNull(plan.suggestedEnd)
        val weighed = listOf(DietLog(kindRaw = DietKind.WEIGHT.raw, weight = 78.0))
        // At 78 kg the weight term falls by 20, which gives 1703.75 and rounds to 1704.
        assertEquals(1704, Diet.plan(profile, Diet.currentWeight(profile, weighed), jan1).bmr)
        // Halving the period to 35 days turns the same 10 kg into a 2.0 kg weekly loss, which the
        // warning names; the suggested end of 140 days is twenty weeks, or 0.5 kg a week for that
        // gap.
        val fast = Diet.plan(profile.copy(endDate = Dates.addDays(jan1, 35)), null, jan1)
        assertTrue(fast.warnings.any { "주 2.0kg" in it })
        assertEquals(Dates.addDays(jan1, 140), fast.suggestedEnd)
        // The last weekly target lands exactly on the goal weight.
        assertEquals(70.0, Diet.weeklyTargets(profile).last().second)
    }

    @Test
    fun `meals are saved from drafts, summed for the day, edited in place and deleted`() {
        val store = store()
        val items = listOf(MealItem("공깃밥", "1공기", 300), MealItem("김치찌개", "1인분", 250))
        // The lunch's items sum to 550 against a manual 999, and the intake of 970 is 550 plus the
        // 420 kcal-only meal, so items take precedence over the manual figure.
        store.upsertDietLog(mealLog(MealDraft(meal = MealType.LUNCH, title = "점심", items = items, manualKcal = 999)))
        store.upsertDietLog(mealLog(MealDraft(manualKcal = 420)))
        val today = Dates.today()
        assertEquals(970, Diet.intake(today, store.current.dietLogs))
        val lunch = Diet.meals(today, store.current.dietLogs).first { it.items.isNotEmpty() }
        assertEquals(MealType.LUNCH, lunch.meal)
        // Opened again, an item list keeps no manual figure; a kcal-only meal keeps its figure.
        val again = MealDraft.of(lunch)
        assertEquals(550, again.total)
        assertEquals(420, MealDraft.of(Diet.meals(today, store.current.dietLogs).first { it.items.isEmpty() }).total)
        // Saving the reopened draft keeps the lunch's uid, so the log is replaced rather than
        // added: two logs remain, and the total falls to 300 plus 420.
        store.upsertDietLog(mealLog(again.copy(items = items.take(1))))
        assertEquals(2, store.current.dietLogs.size)
        assertEquals(720, Diet.intake(today, store.current.dietLogs))
        store.deleteDietLog(lunch.uid)
        assertEquals(420, Diet.intake(today, store.current.dietLogs))
    }

    @Test
    fun `the latest weight by date is the current weight`() {
        val store = store()
        store.upsertDietLog(DietLog(kindRaw = DietKind.WEIGHT.raw, weight = 78.0))
        // The older 79 kg entry is saved last, so the result shows the choice goes by date and not
        // by insertion order.
        store.upsertDietLog(DietLog(kindRaw = DietKind.WEIGHT.raw, weight = 79.0, date = Dates.addDays(Dates.now(), -1)))
        assertEquals(78.0, Diet.currentWeight(profile, store.current.dietLogs))
    }

    @Test
    fun `the store makes today's workout task, and drops it when tasks are turned off`() {
        val store = store()
        val today = Dates.today()
        // Every weekday is a workout day here, so today gets a task whatever weekday the test runs
        // on.
        val p = profile.copy(startDate = today, endDate = Dates.addDays(today, 70), workoutDays = (1..7).toList())
        store.upsertDietProfile(p)
        store.ensureDietTask()
        val task = store.current.task(Diet.taskId(today))!!
        assertTrue(task.title.startsWith("운동 · "))
        assertEquals(listOf(task), TaskQueries.filter(store.current.tasks, TaskFilter.Today, false))
        // workoutStart counts minutes after the start of the day, hence the factor of 60 000 ms.
        assertEquals(today + p.workoutStart * 60_000L, task.dueDate)
        store.upsertDietProfile(p.copy(makesTasks = false))
        // Running ensureDietTask again after makesTasks is turned off removes the task it made
        // before.
        store.ensureDietTask()
        assertNull(store.current.task(Diet.taskId(today)))
    }
}
