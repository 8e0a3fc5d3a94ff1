/*
 * Stand-in for Mortar's scope type. Mortar is the maker's own library and is not used here; this
 * type only lets TutorialCore's scope calls compile, and no member of it is called.
 */
package shadow.mortar;

public class MortarScope {
}
