/*
 * An empty abstract class; it declares no fields or methods and cannot be instantiated.
 */
package com.norvetro.app.utils;

public abstract class TokenStorage {}
