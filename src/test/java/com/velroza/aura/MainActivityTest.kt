/*
 * Launches MainActivity through the manifest's launch intent under Robolectric and checks its
 * theme and its chain of React delegates. It then presses back at chosen API levels to see whether
 * the task moves to the back or the activity finishes.
 */
package com.velroza.aura

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /** Starts the manifest's launcher activity, as the launcher does. */
  private fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // The !! throws at once if the manifest has no launcher entry; setup() then takes the activity
    // through create, start and resume.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
  }

  /** Presses back at the given API level on a newly launched activity: (task moved to back, finishing). */
  private fun back(sdk: Int, taskRoot: Boolean = true): Pair<Boolean, Boolean> {
    val activity = launch()
    shadowOf(activity).setIsTaskRoot(taskRoot)
    val real = Build.VERSION.SDK_INT
    // Overrides SDK_INT so that onBackPressed takes the branch for that level; the finally
    // restores it, so a failing press cannot leave later tests on the wrong level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
    }
    // Both are read after the press: whether the task was moved back, and whether finish() was
    // called.
    return shadowOf(activity).isTaskMovedToBack to activity.isFinishing
  }

  @Test
  fun launchesMainComponentWithAppTheme() {
    val activity = launch()
    assertTrue(activity.isResumed)
    assertEquals(R.style.AppTheme, activity.themeResId)
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    // loadedAppKey is read through the wrapper, which forwards it from the inner default delegate.
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    assertEquals("main", delegate.loadedAppKey)
    println("Started ${activity.componentName.flattenToShortString()}: resumed, theme AppTheme, " +
      "delegate ${delegate.javaClass.simpleName} around DefaultReactActivityDelegate, component ${delegate.loadedAppKey}")
  }

  @Test
  fun backOnAndroid11MovesTaskRootToBackAndFinishesOthers() {
    // On API 30 a task root moves to the back and stays alive, while an activity that is not the
    // root finishes instead.
    assertEquals(true to false, back(Build.VERSION_CODES.R))
    assertEquals(false to true, back(Build.VERSION_CODES.R, taskRoot = false))
  }

  @Test
  fun backOnAndroid12AndLaterFinishes() {
    // From API 31 the same press finishes even the task root.
    assertEquals(false to true, back(Build.VERSION_CODES.S))
  }
}
