// Stand-in for Forge 47's event bus implementation (host, not served here): keeps listeners and dispatches events to them.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        // Registering the same object or class a second time adds its methods again, so each one
        // then runs twice per post; Forge's bus ignores a target that is already registered.
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + m);
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                listeners.add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], event -> {
                    try {
                        m.invoke(receiver, event);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException r) throw r;
                        if (e.getCause() instanceof Error err) throw err;
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Lambdas and method references get a null type here, so deliver() works out which events
        // they take by trying them; Forge works out the event type when the listener is added.
        listeners.add(new Listener(EventPriority.NORMAL, false, eventTypeOf(consumer.getClass()), (Consumer<Event>) consumer));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(l -> l.priority));
        for (Listener l : sorted) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            l.deliver(event);
        }
        return event.isCanceled();
    }

    /** The T of a class implementing Consumer<T>; null for lambdas and method references, which carry no generics. */
    private static Class<?> eventTypeOf(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg) return arg;
            }
        }
        return null;
    }

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type;
        final Consumer<Event> body;
        /** For listeners of unknown type: which event classes their parameter accepts, learnt on first delivery. */
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> body) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.body = body;
        }

        void deliver(Event event) {
            if (type != null) {
                if (type.isInstance(event)) body.accept(event);
                return;
            }
            Boolean known = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) return;
            try {
                body.accept(event);
                accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                // A lambda's parameter cast fails inside its hidden glue class, whose frame is not in the trace,
                // so the first frame is this method: the listener takes another event type.
                StackTraceElement[] trace = e.getStackTrace();
                boolean glue = known == null && (trace.length == 0
                        || (trace[0].getClassName().equals(Listener.class.getName()) && trace[0].getMethodName().equals("deliver"))
                        || trace[0].getClassName().contains("$$Lambda"));
                if (!glue) throw e;
                accepts.put(event.getClass(), false);
            }
        }
    }
}
