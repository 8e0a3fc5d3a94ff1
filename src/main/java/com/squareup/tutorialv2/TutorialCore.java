package com.squareup.tutorialv2;

import io.reactivex.Observable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import shadow.mortar.MortarScope;

/**
 * Runs the tutorials of a screen: takes posted events and tells what the active tutorial shows.
 */
public interface TutorialCore {
  Observable<TutorialState> state();

  Observable<Boolean> hasActiveTutorial();

  void post(String tutorialId);

  void post(String tutorialId, Object state);

  void postCancelable(String tutorialId, Function0<Unit> onCanceled);

  void postExitRequest();

  void onEnterScope(MortarScope scope);

  void onExitScope();
}
