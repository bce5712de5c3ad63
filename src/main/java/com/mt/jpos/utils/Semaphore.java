package com.mt.jpos.utils;

/**
 * Counting semaphore of the asynchronous reader threads: acquire blocks until a permit is
 * released.
 */
public class Semaphore extends java.util.concurrent.Semaphore {
  public Semaphore(int permits) {
    super(permits);
  }
}
