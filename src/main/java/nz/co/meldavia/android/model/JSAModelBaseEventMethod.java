package nz.co.meldavia.android.model;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * An extension of {@link nz.co.meldavia.android.model.JSAModelBase} that provides annotation
 * based model property changes.
 */
abstract class JSAModelBaseEventMethod extends JSAModelBase {

  /**
   * Calls super.
   */
  protected JSAModelBaseEventMethod() {
    // A model built this way is never an application model.
    super(false);
  }

  /**
   * See {@link nz.co.meldavia.android.model.JSAModelBase#JSAModelBase(boolean)}.
   */
  protected JSAModelBaseEventMethod(boolean isApplicationModel) {
    super(isApplicationModel);
  }

  /**
   * Returns a {@link ModelEventListener}.
   */
  @Override
  protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
    // This is what makes annotation-based dispatch work; every model's listener is a
    // ModelEventListener.
    return new ModelEventListener();
  }

  /**
   * Type override to be specific.
   */
  @Override
  protected final ModelEventListener getEventListener() {
    // The cast holds because constructEventListener is final and always returns a
    // ModelEventListener.
    return (ModelEventListener)super.getEventListener();
  }

  /**
   * Holds a weakly referenced listener together with its annotated event methods.
   */
  private static class ModelEventMethodContainer {

    /**
     * The length of the plain {@link #ON_EVENT_PREFIX} method name.
     */
    private static final int ON_EVENT_METHOD_NAME_LENGTH = 7;

    /**
     * The required method name prefix.
     */
    private static final String ON_EVENT_PREFIX = "onEvent";

    /**
     * Maps the event descriptor to the methods.
     */
    private final Map<String, List<Method>> mEventMethodMap;

    /**
     * The weakly referenced listener.
     */
    private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> mListener;

    /**
     * true if the {@link JSAOnEventListener} has annotated its {@link JSAOnEventListener#onEvent(nz.co.meldavia.android.event.JSAEvent)}
     * method.
     */
    private final boolean mIsOnEventAnnotated;

    /**
     * Constructs a new {@link ModelEventMethodContainer} object.
     */
    private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
      if (listener == null) {
        throw new IllegalArgumentException();
      }

      mEventMethodMap = new HashMap<String, List<Method>>();
      // Held weakly, so the container does not keep a listener alive; a collected listener gets no
      // events.
      mListener = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);

      // inspect each declared method in the derived class
      boolean ignoreEventMethods =
          listener.getClass().getAnnotation(JSAModel.IgnoreEventMethods.class) != null;
      // Class-level IgnoreEventMethods yields no methods, so only the plain onEvent is called for
      // that listener.
      Method[] methods =
          ignoreEventMethods ? new Method[0] : listener.getClass().getDeclaredMethods();
      boolean isOnEventAnnotated = false;
      for (Method method : methods) {
        // check that it is a onEvent() method
        String methodName = method.getName();
        // Only methods whose name starts with onEvent are considered; annotated methods with other
        // names are ignored.
        if (methodName.startsWith(ON_EVENT_PREFIX)) {
          JSAModel.EventMethod annotation = method.getAnnotation(JSAModel.EventMethod.class);

          // check that this is annotated
          if (annotation != null) {
            // A length of 7 means the name is exactly onEvent, i.e. the interface method itself
            // carries the annotation.
            if (methodName.length() == ON_EVENT_METHOD_NAME_LENGTH) {
              isOnEventAnnotated = true;
            }

            // look for this property/ies
            addAnnotatedMethodToMap(method, annotation);
          }
        }
      }

      mIsOnEventAnnotated = isOnEventAnnotated;
    }

    /**
     * Ignore methods with improper signatures. Places a valid method in the {@link #mEventMethodMap}
     * to the property (event) as specified in the annotation.
     */
    private void addAnnotatedMethodToMap(Method method,
        JSAModel.EventMethod annotation) {
      if (method == null || annotation == null) {
        throw new IllegalArgumentException();
      }

      // check the parameter signatures
      Class<?>[] methodParameterTypes = method.getParameterTypes();
      if (methodParameterTypes.length == 1 &&
          methodParameterTypes[0].equals(JSAPropertyChangeEvent.class)) {
        // Made accessible so private or package-private annotated methods can be invoked by
        // reflection.
        method.setAccessible(true);

        // One method may watch several properties and is added under each name; listing a name
        // twice adds it twice and it runs twice.
        String[] singleEvents = annotation.value();
        for (String singleEvent : singleEvents) {
          List<Method> eventMethods = mEventMethodMap.get(singleEvent);
          if (eventMethods != null) {
            eventMethods.add(method);
          } else {
            eventMethods = new ArrayList<Method>();
            eventMethods.add(method);
            mEventMethodMap.put(singleEvent, eventMethods);
          }
        }
      } else {
        // Any signature other than exactly one JSAPropertyChangeEvent parameter is skipped with a
        // warning, not an error.
        JSALogUtil.w("the method " + method.getName()
            + " has an invalid signature for @EventMethod annotation");
      }
    }

    /**
     * Calls the {@link JSAOnEventListener} implementation and then searches for methods that match
     * the event name.
     */
    private void onEvent(JSAPropertyChangeEvent event) {
      JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
      if (listener == null) {
        return;
      }

      // the plain onEvent is only called here when it is not itself an annotated event method
      if (!mIsOnEventAnnotated) {
        // Skipped when onEvent is annotated, because it will then be called through the map below
        // and would otherwise run twice.
        listener.onEvent(event);
      }

      // invoke the annotated methods for this property
      List<Method> eventDescriptorMethods = mEventMethodMap.get(event.getPropertyName());
      if (eventDescriptorMethods != null) {
        for (Method eventMethod : eventDescriptorMethods) {
          try {
            // Exceptions from a handler are logged and do not stop the remaining handlers.
            eventMethod.invoke(listener, event);
          } catch (IllegalArgumentException e) {
            logOnEventException(e, eventMethod);
          } catch (IllegalAccessException e) {
            logOnEventException(e, eventMethod);
          } catch (InvocationTargetException e) {
            logOnEventException(e, eventMethod);
          }
        }
      }
    }

    /**
     * Logs an exception coming from an invoked method.
     */
    private void logOnEventException(Exception exception, Method method) {
      JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
      String listenerClass =
          listener == null ? " nulled reference" : listener.getClass().getSimpleName();

      // log it
      JSALogUtil.e("error invoking annotated event method " + method.getName() + " on object " +
          listenerClass, exception);
    }

  }

  /**
   * A {@link nz.co.meldavia.android.event.JSACompositeEventListener} that keeps a
   * {@link ModelEventMethodContainer} for each registered listener.
   */
  private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {

    /**
     * Maps the weak listeners to their containers.
     */
    private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>
        mContainerMap = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>();

    /**
     * Creates a new {@link ModelEventMethodContainer} for this listener.
     */
    @Override
    public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener,
        boolean weaklyReferenceListener) {
      boolean ret = super.registerListener(listener, weaklyReferenceListener);
      if (!ret) {
        return false;
      }
      // The container is only built after super accepts the registration, so a rejected or
      // duplicate listener is not rescanned.
      mContainerMap.put(listener, new ModelEventMethodContainer(listener));

      return true;
    }

    /**
     * Deletes the corresponding container.
     */
    @Override
    public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
      // The container is kept if super reports the listener was not registered.
      boolean ret = super.unregisterListener(listener);
      if (!ret) {
        return false;
      }
      mContainerMap.remove(listener);

      return true;
    }

    /**
     * Passes on the event sent by the enclosing {@link JSAModelBaseEventMethod} class to its
     * aggregate {@link ModelEventMethodContainer} objects.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
      List<ModelEventMethodContainer> containers;
      synchronized (this) {
        // A snapshot taken under the lock lets listeners register or unregister during dispatch
        // without concurrent modification errors.
        containers = new ArrayList<ModelEventMethodContainer>(mContainerMap.values());
      }

      // Containers are called outside the lock, so a handler may call back into this listener
      // without deadlock.
      for (ModelEventMethodContainer container : containers) {
        container.onEvent(event);
      }
    }
  }
}
