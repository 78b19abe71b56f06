/*
 * Unchecked exception that carries only a message and is visible inside this package.
 */
package io.agora.base.internal.video;

final class EglBaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    EglBaseException(String message){
        super(message);
    }
}
