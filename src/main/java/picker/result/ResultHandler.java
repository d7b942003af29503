/*
 * Base class for handlers of a result of type I. deliver forwards the value to handle with a null
 * callback.
 */
package picker.result;

import callback.ResultCallback;

public abstract class ResultHandler<I> {
    public abstract void handle(I obj, ResultCallback callback);
     public abstract void clear();
    public void deliver(I obj) {
        handle(obj, null);
    }

}
