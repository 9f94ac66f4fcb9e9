package org.vosk

class Model(val path: String)
