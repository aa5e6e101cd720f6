package nz.co.meldavia.android.deprecated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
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
 * JSAModel shouldn't be derived.
 *
 * @deprecated no replacement provided
 */
@Deprecated
public abstract class JSAModel extends JSAModelBase
{

    ////////// STATIC :: METHODS :: IN ORDER :: OTHER ///////

    public static class Trojan
    {
        /**
         * @see JSAModelBase#runOnBackgroundThread(java.lang.Runnable)
         */
        public static boolean runOnBackgroundThread(JSAModel model, final Runnable runnable)
        {
            // Exposes the protected base method to callers holding a JSAModel reference outside
            // the class hierarchy.
            return model.runOnBackgroundThread(runnable);
        }
    }

    ////////// INNER CLASSES ////////////////////

    /**
     * <p>Applied to a class to indicate that annotation-bound event methods (annotated with {@link
     * EventMethod}) declared within that class should not be invoked.</p>
     *
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface IgnoreEventMethods
    {
        // no attributes
    }

    /**
     * <p>Applied to a method whose name starts with {@code onEvent} and of signature
     * {@code void onEvent...(JSAPropertyChangeEvent event)} to indicate that this method should be
     * called when any of the specified events are fired off. If required, refer to the {@link
     * IgnoreEventMethods} annotation for other event-handling capabilities.</p>
     *
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface EventMethod
    {
        String[] value();
    }

    /**
     * <p>Source-only marker listing event names for a method; it has no effect at runtime.</p>
     *
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    public @interface Event
    {
        String[] value();
    }

    /**
     * holds the {@link EventMethod} annotated methods of a listener and forwards events to them.
     * The listener's own {@code onEvent} is only called if a method named exactly {@code onEvent}
     * is not itself annotated.
     */
    private static class ModelEventMethodContainer
    {

        ////////// STATIC :: FIELDS /////

        private static final String ON_EVENT_PREFIX = "onEvent";
        private static final int ON_EVENT_METHOD_NAME_LENGTH = ON_EVENT_PREFIX.length();

        ////////// FIELDS /////

        private final Map<String, List<Method>> mEventMethodMap;
        /**
         * Held weakly so the container never keeps a listener alive; once collected, events are
         * silently dropped.
         */
        private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> mListener;
        private final boolean mIsOnEventAnnotated;

        ////////// CONSTRUCTORS ///////

        private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            if(listener == null) throw new IllegalArgumentException();
            this.mEventMethodMap = new HashMap<String, List<Method>>();
            this.mListener = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);

            // conditional method array declaration that prevents reflection invocations when
            // @IgnoreEventMethods is used
            final boolean ignoreEventMethods = listener.getClass().getAnnotation(
                    IgnoreEventMethods.class) != null;
            // With @IgnoreEventMethods the empty array leaves the map empty and
            // mIsOnEventAnnotated false, so only the listener's plain onEvent is ever called.
            final Method[] methods = ignoreEventMethods ? new Method[0] : listener.getClass()
                    .getDeclaredMethods();

            boolean isOnEventAnnotated = false;
            for(Method method : methods) {
                // Only declared methods are scanned, so inherited annotated methods of a
                // superclass are never bound; methods not starting with "onEvent" are skipped even
                // if annotated.
                if(!method.getName().startsWith(ON_EVENT_PREFIX)) continue;
                final EventMethod annotation = method.getAnnotation(EventMethod.class);
                if(annotation != null) {
                    // an annotated plain onEvent method is invoked via the annotation only, so the
                    // direct onEvent call is skipped to avoid invoking it twice
                    if(method.getName().length() == ON_EVENT_METHOD_NAME_LENGTH)
                        isOnEventAnnotated = true;
                    this.addAnnotatedMethodToMap(method, annotation);
                }
            }
            this.mIsOnEventAnnotated = isOnEventAnnotated;
        }

        ////////// PROTECTED :: METHODS :: IN ORDER :: UTILITY //////

        private void onEvent(JSAPropertyChangeEvent event) {
            final JSAOnEventListener<JSAPropertyChangeEvent> listener = this.mListener.get();
            // do nothing if provided listener has been nulled
            if(listener == null) return;

            // A plain onEvent call runs before any annotated methods for the same event; when
            // onEvent itself carries @EventMethod it runs only if the event name matches, never
            // unconditionally.
            if(!this.mIsOnEventAnnotated) listener.onEvent(event);
            // Lookup is by exact property name; events whose name has no annotated method end here
            // after the plain onEvent call.
            final List<Method> methods = this.mEventMethodMap.get(event.getPropertyName());
            if(methods == null) return;
            for(Method method : methods) {
                try {
                    // Failures of one handler are only logged so the remaining handlers for the
                    // event still run.
                    method.invoke(listener, event);
                } catch(IllegalArgumentException exception) {
                    this.logOnEventException(exception, method);
                } catch(IllegalAccessException exception) {
                    this.logOnEventException(exception, method);
                } catch(InvocationTargetException exception) {
                    this.logOnEventException(exception, method);
                }
            }
        }

        ////////// PRIVATE :: METHODS :: IN ORDER :: UTILITY //////

        private void addAnnotatedMethodToMap(Method method,
                                             EventMethod annotation)
        {
            if(method == null || annotation == null) throw new IllegalArgumentException();
            final Class<?>[] methodParameterTypes = method.getParameterTypes();
            // The parameter type must be exactly JSAPropertyChangeEvent; a subclass or supertype
            // parameter is rejected with a warning and the method is never bound.
            if(methodParameterTypes.length != 1 || !methodParameterTypes[0].equals(
                    JSAPropertyChangeEvent.class)) {
                JSALogUtil.w("the method " + method.getName() + " has an invalid signature for " +
                        "@EventMethod annotation");
                return;
            }
            // Needed so private handler methods can be invoked through reflection.
            method.setAccessible(true);

            // The same method listed under one name twice is added twice and invoked twice per
            // event; an empty value array binds nothing.
            for(String event : annotation.value()) {
                List<Method> eventMethods = this.mEventMethodMap.get(event);
                if(eventMethods != null) {
                    eventMethods.add(method);
                } else {
                    final List<Method> newEventMethods = new ArrayList<Method>();
                    newEventMethods.add(method);
                    this.mEventMethodMap.put(event, newEventMethods);
                }
            }
        }

        private void logOnEventException(Exception exception, Method method) {
            final JSAOnEventListener<JSAPropertyChangeEvent> listener = this.mListener.get();
            final String listenerName = listener != null ? listener.getClass().getSimpleName() :
                    " nulled reference";
            JSALogUtil.e("error invoking annotated event method " + method.getName() + " on " +
                    "object " + listenerName);
        }
    }

    /**
     * <p>Composite event listener that additionally dispatches events to the {@link EventMethod}
     * annotated methods of its registered listeners.</p>
     *
     */
    private static class ModelEventListener extends
            JSACompositeEventListener<JSAPropertyChangeEvent>
    {

        ////////// FIELDS //////////

        private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>
                mContainerMap;

        ////////// CONSTRUCTORS ///////

        private ModelEventListener() {
            // Weak keys let containers disappear with their listeners; this relies on the
            // container itself holding the listener only weakly, otherwise the key would never be
            // collected.
            this.mContainerMap = new WeakHashMap<
                    JSAOnEventListener<JSAPropertyChangeEvent>,
                    ModelEventMethodContainer
                    >();
        }

        ////////// OVERRIDDEN :: METHODS :: IN ORDER :: INHERITED :: JSACompositeEventListener //////

        @Override
        public synchronized boolean registerListener(
                JSAOnEventListener<JSAPropertyChangeEvent> listener)
        {
            // Delegates with strong referencing so both overloads share one container-building
            // path.
            return this.registerListener(listener, false);
        }

        @Override
        public synchronized boolean registerListener(
                JSAOnEventListener<JSAPropertyChangeEvent> listener,
                boolean weaklyReferenceListener)
        {
            // A container is only built after the base class accepts the listener, so a rejected
            // or duplicate registration never replaces an existing container.
            if(!super.registerListener(listener, weaklyReferenceListener)) return false;
            this.mContainerMap.put(listener, new ModelEventMethodContainer(listener));
            return true;
        }

        @Override
        public synchronized boolean unregisterListener(
                JSAOnEventListener<JSAPropertyChangeEvent> listener)
        {
            // The container is kept when the base class reports the listener was not registered.
            if(!super.unregisterListener(listener)) return false;
            this.mContainerMap.remove(listener);
            return true;
        }

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            final List<ModelEventMethodContainer> containers;
            synchronized(this) {
                // The values are copied under the lock so a listener can register or unregister
                // from inside a handler without a concurrent modification; containers are then
                // invoked outside the lock.
                containers = new ArrayList<ModelEventMethodContainer>(this.mContainerMap.values());
            }
            // Dispatch goes only through the containers, never through the composite's own
            // onEvent, so each listener is reached once, directly and through its annotated
            // methods.
            for(ModelEventMethodContainer container : containers) container.onEvent(event);
        }
    }

    @Override
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        return new ModelEventListener();
    }

    ////////// PUBLIC :: METHODS :: IN ORDER :: SETTERS / GETTERS //////

    @Override
    protected final ModelEventListener getEventListener() {
        // The cast holds because constructEventListener is final and always returns a
        // ModelEventListener.
        return (ModelEventListener) super.getEventListener();
    }

}
