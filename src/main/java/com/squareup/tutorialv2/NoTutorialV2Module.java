/*
 * Supplies a TutorialCore whose state streams never emit or complete and whose posting and scope
 * hooks ignore their input, so injected code can run with tutorials switched off.
 */
package com.squareup.tutorialv2;

import dagger.Module;
import dagger.Provides;

import io.reactivex.Observable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import shadow.mortar.MortarScope;

/**
 * Provides a stub [TutorialCore] which never does anything.
 */
@Module
public abstract class NoTutorialV2Module {
  @Provides static TutorialCore provideTutorialCore() {
    return new TutorialCore() {
      @Override public Observable<TutorialState> state() {
        // Observable.never() neither emits nor completes, so subscribers simply wait and see no
        // state at all, not even an empty one.
        return Observable.never();
      }

      @Override public Observable<Boolean> hasActiveTutorial() {
        return Observable.never();
      }

      @Override public void post(String tutorialId) {
      }

      @Override public void post(String tutorialId, Object state) {
      }

      @Override public void postCancelable(String tutorialId,
          Function0<Unit> onCanceled) {
      }

      @Override public void postExitRequest() {
      }

      @Override public void onEnterScope(MortarScope scope) {
      }

      @Override public void onExitScope() {
      }
    };
  }
}
