/*
 * Hosts the app's single Compose navigation graph and turns launch extras into navigation. Extras
 * on the starting or a new intent set one of three boolean states. Effects inside setContent read
 * those states, reset them, and then navigate or show the update prompt. One view model is passed
 * to every destination and also feeds a keep-screen-on check, the exercise hub sheet and the
 * history sheet drawn over the graph. Lifecycle callbacks request GPS warm-up on resume and stop
 * it on pause.
 */
package com.exercise.setlog

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelLazy
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.exercise.setlog.running.RunTrackerStateHolder
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.ui.components.UndoToastHost
import com.exercise.setlog.ui.screens.ExerciseHistorySheet
import com.exercise.setlog.ui.screens.ExerciseHubSheet
import com.exercise.setlog.ui.screens.ExerciseHubTab
import com.exercise.setlog.ui.screens.HomeScreen
import com.exercise.setlog.ui.screens.UpdatePrompt
import com.exercise.setlog.ui.theme.SetLogTheme
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

class MainActivity : ComponentActivity() {

    /**
     * Built through ViewModelLazy on first read from the store, factory and creation-extras
     * providers given here; later reads return that same instance.
     */
    internal val viewModel: SetLogViewModel by ViewModelLazy(
        SetLogViewModel::class,
        ViewModelStoreProvider(this),
        ViewModelFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    /** Set when launched with a workout session id (e.g. from the ongoing-workout notification); consumed by the navigation content. */
    private val openActiveFromNotification = mutableStateOf(false)

    /** Set when the app opens with the show-update extra. */
    private val showUpdateFromNotification = mutableStateOf(false)

    /** Set when the app opens with the open-outdoor-run extra; consumed by the navigation content. */
    private val openOutdoorRunFromNotification = mutableStateOf(false)

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity is started; the grant or denial is not acted on.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }

    /**
     * After the user answers the fine and coarse location request, the view model is only
     * notified; the per-permission result map is dropped.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.onLocationPermissionsResult()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent, dark-style bars let the content draw behind the status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // releases make no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Acts only on a fresh start. After recreation the same intent is still attached, and
        // reading it again would navigate a second time. Any non-null session id value counts.
        if (savedInstanceState == null && intent?.getStringExtra("extra_session_id") != null) {
            openActiveFromNotification.value = true
        }
        if (savedInstanceState == null && intent?.getBooleanExtra("open_outdoor_run", false) == true) {
            openOutdoorRunFromNotification.value = true
        }
        if (savedInstanceState == null && intent?.getBooleanExtra("com.exercise.setlog.update.SHOW_UPDATE", false) == true) {
            showUpdateFromNotification.value = true
        }
        setContent {
            SetLogTheme {
                val navController = rememberNavController()
                // Null means the hub sheet is closed. Otherwise the triple holds the exercise
                // title, the starting tab and the session-link flag, as set by openHub.
                val openHubState = remember { mutableStateOf<Triple<String, ExerciseHubTab, Boolean>?>(null) }
                val activeSessionDetails = viewModel.activeSessionDetails.collectAsState()
                val usageStats = viewModel.usageStats.collectAsState()
                val allExercises = viewModel.exercises.collectAsState()
                // Run state is read from RunTrackerStateHolder, not from the view model, so a run
                // keeps the screen on whether or not a workout is active.
                val runSnapshot by RunTrackerStateHolder.state.collectAsState()
                // The screen stays on while a workout or a run is in progress.
                val keepScreenOn = activeSessionDetails.value != null || runSnapshot.phase != RunTrackingPhase.IDLE
                // Keyed on keepScreenOn, so the effect is disposed and run again each time the
                // value flips. The flag is only added here when the value is true; whatever
                // happens on disposal is left to the returned KeepScreenOnDisposable.
                DisposableEffect(keepScreenOn) {
                    if (keepScreenOn) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    KeepScreenOnDisposable(this@MainActivity)
                }
                // Consume deep-link from ongoing-workout notification tap.
                LaunchedEffect(openActiveFromNotification.value) {
                    if (openActiveFromNotification.value) {
                        // Reset before navigating so that a later notification tap turns the key
                        // from false to true again and restarts this effect. Left true, a repeat
                        // tap would not change the key.
                        openActiveFromNotification.value = false
                        viewModel.resumeActiveWorkout()
                        // launchSingleTop keeps a second copy of the active screen off the back
                        // stack when it is already on top.
                        navController.navigate(ROUTE_ACTIVE) { launchSingleTop = true }
                    }
                }
                LaunchedEffect(openOutdoorRunFromNotification.value) {
                    if (openOutdoorRunFromNotification.value) {
                        // Same reset-then-navigate pattern as the active-workout effect, without a
                        // view model call.
                        openOutdoorRunFromNotification.value = false
                        navController.navigate(ROUTE_OUTDOOR_RUN) { launchSingleTop = true }
                    }
                }
                // Home is the start destination. Other routes are reached by navigate calls from
                // the callbacks here, from the deep-link effects or from the destination helpers
                // given navController.
                NavHost(navController = navController, startDestination = ROUTE_HOME) {
                    composable(ROUTE_HOME) {
                        HomeScreen(
                            viewModel = viewModel,
                            onOpenActiveWorkout = { navController.navigate(ROUTE_ACTIVE) { launchSingleTop = true } },
                            onOpenSettings = {
                                viewModel.refreshUsageStats()
                                navController.navigate(ROUTE_EXPLORE)
                            },
                            onOpenProgress = { navController.navigate(ROUTE_PROGRESS) },
                            onManageGyms = { navController.navigate(ROUTE_GYMS) },
                            onManageRoutines = { navController.navigate(ROUTE_ROUTINES) },
                            onCreateRoutine = { navController.navigate(ROUTE_ROUTINE_NEW) },
                            onEditRoutine = { routineId ->
                                navController.navigate("$ROUTE_ROUTINE_EDIT_PREFIX/$routineId")
                            },
                            onStartRun = { navController.navigate(ROUTE_OUTDOOR_RUN) },
                            onOpenRunDetail = { runId ->
                                navController.navigate("$ROUTE_RUN_DETAIL_PREFIX/$runId")
                            },
                            onOpenWorkoutDetail = { sessionId ->
                                navController.navigate("$ROUTE_WORKOUT_DETAIL_PREFIX/$sessionId")
                            },
                            onRequestLocationPermission = ::requestLocationPermissions,
                        )
                    }
                    // Reached from the home settings callback, which calls refreshUsageStats
                    // before navigating. The collected states are passed in so this destination
                    // reads the same streams as the rest of the graph.
                    composable(ROUTE_EXPLORE) {
                        ExerciseSearchDestination(this@MainActivity, activeSessionDetails, usageStats, navController, allExercises, openHubState)(this, it)
                    }
                    composable(ROUTE_PROGRESS) {
                        ProgressDestination(this@MainActivity, navController, activeSessionDetails, openHubState)(this, it)
                    }
                    composable(ROUTE_GYMS) { GymsDestination(this@MainActivity, navController)(this, it) }
                    composable(ROUTE_ACTIVE) { ActiveWorkoutDestination(this@MainActivity, navController, openHubState)(this, it) }
                    composable(ROUTE_OUTDOOR_RUN) { OutdoorRunDestination(this@MainActivity, navController)(this, it) }
                    // The routine destinations take the back stack entry as an argument, instead
                    // of being invoked with the scope and entry like the others.
                    composable(ROUTE_ROUTINES) { RoutinesManageDestination(this@MainActivity, navController, it) }
                    composable(ROUTE_ROUTINE_NEW) { RoutineNewDestination(this@MainActivity, navController, it) }
                    // Edit routes carry the id as a path segment. For example, routineId abc is
                    // navigated as routine_edit/abc and read back as a string argument.
                    composable(
                        "$ROUTE_ROUTINE_EDIT_PREFIX/{routineId}",
                        arguments = listOf(navArgument("routineId") { type = NavType.StringType }),
                    ) { RoutineEditDestination(this@MainActivity, navController, it) }
                    composable(
                        "$ROUTE_RUN_DETAIL_PREFIX/{runId}",
                        arguments = listOf(navArgument("runId") { type = NavType.StringType }),
                    ) { RunDetailDestination(this@MainActivity, navController)(this, it) }
                    // Also the target when a session is opened from the hub sheet.
                    composable(
                        "$ROUTE_WORKOUT_DETAIL_PREFIX/{sessionId}",
                        arguments = listOf(navArgument("sessionId") { type = NavType.StringType }),
                    ) { WorkoutDetailDestination(this@MainActivity, navController, openHubState)(this, it) }
                }
                // Destructures the triple set by openHub. Dismissing clears it, and opening a
                // session both clears it and navigates to that session's detail route.
                openHubState.value?.let { (title, tab, linked) ->
                    ExerciseHubSheet(
                        viewModel = viewModel,
                        exerciseName = title,
                        initialTab = tab,
                        isLinkedToSession = linked,
                        onDismiss = { openHubState.value = null },
                        onOpenSession = { sessionId ->
                            openHubState.value = null
                            navController.navigate("$ROUTE_WORKOUT_DETAIL_PREFIX/$sessionId")
                        },
                    )
                }
                // The view model's messages and their undo, shown once over every screen.
                UndoToastHost(viewModel)
                val historyExercise by viewModel.historySheetExercise.collectAsState()
                val historyItems by viewModel.historySheetItems.collectAsState()
                // The history sheet shows while historySheetExercise is non-null. Its dismiss
                // calls closeExerciseHistory on the view model rather than clearing any local
                // state.
                historyExercise?.let { ExerciseHistorySheet(it, historyItems, onDismiss = viewModel::closeExerciseHistory) }
                // The prompt stays until dismissed, since only its onDismiss clears the flag.
                if (showUpdateFromNotification.value) {
                    UpdatePrompt(onDismiss = { showUpdateFromNotification.value = false })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so GPS inference, precise-GPS warm-up and the
        // Health Connect sync are requested each time. The warm-up is paired with the stop in
        // onPause.
        viewModel.refreshGpsInference(false)
        viewModel.warmUpPreciseGps(false)
        viewModel.syncHealthConnectIfConnected(false)
    }

    override fun onPause() {
        super.onPause()
        viewModel.stopPreciseGpsWarmup()
    }

    /**
     * Receives a new intent for this existing activity. setIntent makes getIntent return it. No
     * savedInstanceState check applies here because each delivery is new. Setting a flag that is
     * still true causes no extra navigation, since the effect key does not change.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getStringExtra("extra_session_id") != null) {
            openActiveFromNotification.value = true
        }
        if (intent.getBooleanExtra("open_outdoor_run", false)) {
            openOutdoorRunFromNotification.value = true
        }
        if (intent.getBooleanExtra("com.exercise.setlog.update.SHOW_UPDATE", false)) {
            showUpdateFromNotification.value = true
        }
    }

    /** Request fine/coarse location. */
    internal fun requestLocationPermissions() {
        // Fine and coarse location are requested together, and the launcher's callback runs once
        // the user answers. Home receives this function as onRequestLocationPermission.
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    companion object {
        /** Opens the exercise hub over every screen: the sheet drawn after the NavHost reads this state. */
        fun openHub(
            openHubState: MutableState<Triple<String, ExerciseHubTab, Boolean>?>,
            title: String,
            tab: ExerciseHubTab,
            isLinked: Boolean,
        ) {
            // Any non-null value makes the sheet appear on the next recomposition; replacing it
            // while open swaps the title, tab and link flag.
            openHubState.value = Triple(title, tab, isLinked)
        }

        /**
         * Routes are plain strings. The prefix constants are joined with an id by string
         * templates, for example run_detail/{runId} in the graph.
         */
        private const val ROUTE_HOME = "home"
        private const val ROUTE_EXPLORE = "explore"
        private const val ROUTE_ACTIVE = "active"
        private const val ROUTE_GYMS = "gyms"
        private const val ROUTE_PROGRESS = "progress"
        private const val ROUTE_ROUTINES = "routines"
        private const val ROUTE_ROUTINE_NEW = "routine_new"
        private const val ROUTE_ROUTINE_EDIT_PREFIX = "routine_edit"
        private const val ROUTE_OUTDOOR_RUN = "outdoor_run"
        private const val ROUTE_RUN_DETAIL_PREFIX = "run_detail"
        private const val ROUTE_WORKOUT_DETAIL_PREFIX = "workout_detail"
    }
}
