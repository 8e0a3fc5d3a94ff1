/*
 * Checks that the core from the tutorial component accepts every TutorialCore call without
 * throwing, and that within 100 ms neither stream emits an item, completes or errors.
 */
package com.squareup.tutorialv2;

import io.reactivex.observers.TestObserver;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class NoTutorialV2ModuleTest {
  @Test public void providedCoreIgnoresPostsAndItsStreamsNeverEmitNorEnd()
      throws InterruptedException {
    TutorialCore core = DaggerTutorialExample_TutorialComponent.create().tutorialCore();
    TestObserver<TutorialState> state = core.state().test();
    TestObserver<Boolean> active = core.hasActiveTutorial().test();

    TutorialExample.postToEveryCall(core);

    // awaitTerminalEvent returns false when the wait runs out with no completion or error.
    assertFalse(state.awaitTerminalEvent(100, TimeUnit.MILLISECONDS));
    assertFalse(active.awaitTerminalEvent(100, TimeUnit.MILLISECONDS));
    state.assertNoValues();
    active.assertNoValues();
  }
}
