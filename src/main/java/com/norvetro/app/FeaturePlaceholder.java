/*
 * Empty abstract class with no members; it cannot be instantiated.
 */
package com.norvetro.app;

public abstract class FeaturePlaceholder {
}
