/*
 * Declares an empty package-private class with no members.
 */
package co.garvirex.items;

class TintManager {}
