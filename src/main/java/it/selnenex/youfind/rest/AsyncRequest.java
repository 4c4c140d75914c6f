/*
 * Abstract Runnable base that the REST request classes here extend; it adds no members.
 */
package it.selnenex.youfind.rest;

public abstract class AsyncRequest implements Runnable {
}
