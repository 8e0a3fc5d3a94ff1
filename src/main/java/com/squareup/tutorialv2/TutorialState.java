package com.squareup.tutorialv2;

/**
 * What the active tutorial shows, as given by [TutorialCore.state].
 */
public final class TutorialState {
}
