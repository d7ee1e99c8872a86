// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

/**
 * An error answer of the stand-in: the status and the error name its JSON body carries.
 */
class Failure extends RuntimeException {

    final int status;
    final String name;

    Failure(int status, String name, String message) {
        super(message);
        this.status = status;
        this.name = name;
    }

    static Failure notFound(String name, String message) {
        return new Failure(404, name, message);
    }

    static Failure outOfDate(String message) {
        return new Failure(412, "ObjectOutOfDate", message);
    }

    static Failure badRequest(String message) {
        return new Failure(400, "BadRequest", message);
    }
}
