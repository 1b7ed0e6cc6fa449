package com.prinodor.gson.stream;

/**
 * Package-private and empty; nothing outside com.prinodor.gson.stream can reference it.
 */
final class JsonScope {

  }
