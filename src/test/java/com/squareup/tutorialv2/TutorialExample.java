package com.squareup.tutorialv2;

import dagger.Component;

import io.reactivex.observers.TestObserver;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import shadow.mortar.MortarScope;

/**
 * Takes the [TutorialCore] that [NoTutorialV2Module] provides through a Dagger component, posts to
 * it, and prints what its two streams gave within a short wait. Run by the README's example command.
 */
public final class TutorialExample {
  @Component(modules = NoTutorialV2Module.class)
  interface TutorialComponent {
    TutorialCore tutorialCore();
  }

  public static void main(String[] args) throws InterruptedException {
    TutorialCore core = DaggerTutorialExample_TutorialComponent.create().tutorialCore();
    postToEveryCall(core);
    TestObserver<TutorialState> state = core.state().test();
    TestObserver<Boolean> active = core.hasActiveTutorial().test();
    state.awaitTerminalEvent(200, TimeUnit.MILLISECONDS);
    active.awaitTerminalEvent(200, TimeUnit.MILLISECONDS);
    System.out.println("state(): " + state.valueCount() + " items, completed: " + (state.completions() > 0));
    System.out.println("hasActiveTutorial(): " + active.valueCount() + " items, completed: "
        + (active.completions() > 0));
  }

  static void postToEveryCall(TutorialCore core) {
    core.onEnterScope(new MortarScope());
    core.post("FirstPayment");
    core.post("FirstPayment", "step 2");
    core.postCancelable("FirstPayment", () -> Unit.INSTANCE);
    core.postExitRequest();
    core.onExitScope();
  }
}
