/*
 * Declares an empty public class with no fields or methods.
 */
package com.quadarix.stream.http;

public class UnusedHolder
{
}
