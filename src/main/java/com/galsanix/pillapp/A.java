/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.galsanix.pillapp;

public class A {

}
