/*
 * A checked exception that MeshService.associateDevice passes on from MASP; it carries only a
 * message.
 */
package com.calterex.mesh;

/**
 * Thrown when an association with a device cannot be started.
 */
public final class AssociationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    AssociationFailedException(String message) {
        super(message);
    }
}
