// Stand-in for the Flutter embedding (a host program): runs no Dart; it holds the messenger.
package io.flutter.embedding.engine.dart

class DartExecutor {
    val binaryMessenger = DartMessenger()
}
