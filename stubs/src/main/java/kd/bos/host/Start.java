/*
 * Stand-in for the host platform: the process that loads the module and calls it the way the
 * platform would, one command a run, printing the answer.
 *   call <class> <method> [<json array of arguments>] [<json array of constructor arguments>]
 *     (a method that returns nothing answers with the arguments handed to it and its constructor)
 *   mq <queue> <json body>: publishes one message and waits until its consumer has answered
 *   task <task class> [<json object of parameters>]
 *   op <entity> <operation> <ids, comma separated> [<json object of options>]: runs an entity
 *     operation (see Operations)
 *   api <app> <mapping> <json body>: one open-API call, the body's paramMap as its map
 *   serve [<port>]: the open API over HTTP (see OpenApi) until the process is stopped
 *   event <event number> <json variables>: the business-event centre calls the registered plug-in
 *   form <operation class> <entity> <operation key> [<ids, comma separated>]: the form host runs an
 *     operation of the entity's form on the loaded records (see FormOperate)
 * A class is named in full or by its simple name within kd.bos.bd. Settings: see Host. Work that a
 * command handed to thread pools or queues is finished before the process ends.
 */
package kd.bos.host;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.roaringbitmap.RoaringBitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public final class Start {

    static {
        // A bitmap is written and read as the JSON array of its bit indexes.
        SerializeConfig.getGlobalInstance().put(RoaringBitmap.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(((RoaringBitmap) object).toArray()));
        ParserConfig.getGlobalInstance().putDeserializer(RoaringBitmap.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, java.lang.reflect.Type type, Object fieldName) {
                return (T) RoaringBitmap.bitmapOf(parser.parseObject(int[].class));
            }
        });
        // A data entity is written as its values by property name, a reference as its key.
        SerializeConfig.getGlobalInstance().put(kd.bos.dataentity.entity.DynamicObject.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(values(
                        (kd.bos.dataentity.entity.DynamicObject) object)));
        // and read from its values with "entity" naming its entity; a reference given by its key is loaded
        ParserConfig.getGlobalInstance().putDeserializer(kd.bos.dataentity.entity.DynamicObject.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, java.lang.reflect.Type type, Object fieldName) {
                java.util.Map<String, Object> values = parser.parseObject();
                kd.bos.dataentity.entity.DynamicObject object = kd.bos.servicehelper.BusinessDataServiceHelper
                        .newDynamicObject((String) values.remove("entity"));
                values.forEach((name, value) -> {
                    Object p = object.getDataEntityType().getProperty(name);
                    object.set(name, p instanceof kd.bos.entity.property.BasedataProp && value instanceof Number
                            ? kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(((Number) value).longValue(),
                                    ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId())
                            : value);
                });
                return (T) object;
            }
        });
        // A form view is given as {"entityId": ..., "appId": ...}: the list page of that entity.
        ParserConfig.getGlobalInstance().putDeserializer(kd.bos.form.IFormView.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, java.lang.reflect.Type type, Object fieldName) {
                com.alibaba.fastjson.JSONObject view = parser.parseObject();
                return (T) new kd.bos.form.FormView(view.getString("entityId"), view.getString("appId"));
            }
        });
    }

    private static java.util.Map<String, Object> values(kd.bos.dataentity.entity.DynamicObject object) {
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (Object p : object.getDataEntityType().getProperties()) {
            String name = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName();
            Object value = object.get(name);
            if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
                value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
            } else if (value instanceof kd.bos.dataentity.entity.LocaleString) {
                value = ((kd.bos.dataentity.entity.LocaleString) value).getLocaleValue();
            }
            if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty)) {
                values.put(name, value);
            }
        }
        return values;
    }

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: call <class> <method> [<json args>] [<json constructor args>] | mq <queue> <json body>"
                    + " | task <task class> [<json params>] | op <entity> <operation> <ids> [<json options>]"
                    + " | api <app> <mapping> <json body> | serve [<port>] | event <event number> <json variables>"
                    + " | form <operation class> <entity> <operation key> [<ids>]");
            System.exit(2);
        }
        Host.start();
        Object answer;
        switch (args[0]) {
            case "call":
                answer = call(args[1], args[2], args.length > 3 ? args[3] : "[]", args.length > 4 ? args[4] : "[]");
                break;
            case "mq":
                answer = mq(args[1], args[2]);
                break;
            case "task":
                answer = task(args[1], args.length > 2 ? args[2] : "{}");
                break;
            case "op":
                answer = Operations.run(args[1], args[2], keys(args[3]),
                        args.length > 4 ? JSON.parseObject(args[4]) : java.util.Map.of());
                break;
            case "api":
                JSONObject body = JSON.parseObject(args[3]);
                answer = OpenApi.call(args[1], args[2], body == null ? null : body.getJSONObject("paramMap"));
                break;
            case "serve":
                int port = Integer.parseInt(args.length > 1 ? args[1] : Host.setting("port", "8090"));
                OpenApi.serve(port);
                System.out.println("serving the open API at http://127.0.0.1:" + port + "/kapi/v2/");
                new java.util.concurrent.CountDownLatch(1).await();
                return;
            case "event":
                answer = event(args[1], args[2]);
                break;
            case "form":
                answer = form(args[1], args[2], args[3], args.length > 4 ? args[4] : "");
                break;
            default:
                throw new IllegalArgumentException("unknown command " + args[0]);
        }
        // messages the command published are delivered, and work it handed to pools done, before the end
        kd.bos.threads.ThreadPools.awaitIdle();
        System.out.println(JSON.toJSONString(answer, SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect));
        System.exit(0);
    }

    /** Calls a public method of a module class, converting the JSON arguments to its parameter types. */
    public static Object call(String className, String methodName, String args, String ctorArgs) throws Exception {
        Class<?> type = findClass(className);
        JSONArray values = JSON.parseArray(args);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != values.size()) {
                continue;
            }
            Object[] converted = convert(method, values);
            if (converted == null) {
                continue;
            }
            java.util.List<Object> handed = new java.util.ArrayList<>(java.util.Arrays.asList(converted));
            Object target = Modifier.isStatic(method.getModifiers()) ? null : construct(type, JSON.parseArray(ctorArgs), handed);
            Object answer = method.invoke(target, converted);
            // A method that returns nothing answers with the arguments it was handed, as the call
            // left them (an event it cancelled, the notifications a view showed).
            return void.class == method.getReturnType() ? handed : answer;
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + values.size() + " arguments");
    }

    /**
     * Publishes a message and waits for its delivery. The body is JSON (whole numbers become Long,
     * as the platform's queues carry them); text that is not JSON is sent as a string.
     */
    public static Object mq(String queue, String body) throws Exception {
        Object value;
        try {
            value = longs(JSON.parse(body));
        } catch (RuntimeException e) {
            value = body;
        }
        String id = MessageQueues.post(queue, value);
        MessageQueues.awaitIdle();
        return java.util.Map.of("queue", queue, "messageId", id, "outcome", MessageQueues.outcome(id));
    }

    /** The business-event centre's part: the plug-in registered for the event handles it. */
    public static Object event(String eventNumber, String variables) throws Exception {
        String plugin = Host.registration("event." + eventNumber);
        if (plugin == null) {
            throw new IllegalArgumentException("no plug-in registered for event " + eventNumber);
        }
        Object result = ((kd.bos.bec.api.IEventServicePlugin) Class.forName(plugin.trim()).getDeclaredConstructor()
                .newInstance()).handleEvent(new kd.bos.bec.model.KDBizEvent(variables));
        java.util.Map<String, Object> answer = new java.util.LinkedHashMap<>();
        answer.put("event", eventNumber);
        answer.put("plugin", plugin.trim());
        answer.put("result", result);
        return answer;
    }

    /**
     * The form host's part: creates the operation (named in full or by its simple name among the
     * host's operations), sets its context on the entity's form with the records of the keys, and
     * invokes it.
     */
    public static Object form(String operation, String entity, String operateKey, String ids) throws Exception {
        Class<?> type = null;
        for (String prefix : new String[]{"", "kd.bos.form.operate.", "kd.bos.form.operate.formop.",
                "kd.bos.form.operate.listop.", "kd.bos.entity.operate."}) {
            try {
                type = Class.forName(prefix + operation);
                break;
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        if (type == null) {
            throw new ClassNotFoundException(operation + " among the form operations");
        }
        kd.bos.dataentity.entity.DynamicObject[] records = kd.bos.servicehelper.BusinessDataServiceHelper.load(
                keys(ids).toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        return ((kd.bos.form.operate.FormOperate) type.getConstructor().newInstance())
                .setContext(entity, operateKey, new kd.bos.form.FormView(entity, null), records).invokeOperation();
    }

    /** Primary keys given comma separated, whole numbers as Long. */
    private static java.util.List<?> keys(String ids) {
        return (java.util.List<?>) longs(JSON.parse("[" + ids + "]"));
    }

    private static Object longs(Object value) {
        if (value instanceof Integer || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.List<?>) value).forEach(v -> list.add(longs(v)));
            return list;
        }
        return value;
    }

    /** The scheduler's part: runs a task class in-process with the JSON parameters; the task prints what it reports. */
    public static Object task(String className, String params) throws Exception {
        AbstractTask task = (AbstractTask) findClass(className).getConstructor().newInstance();
        task.execute(RequestContext.get(), JSON.parseObject(params));
        return "task " + className + " finished";
    }

    private static Object construct(Class<?> type, JSONArray values, java.util.List<Object> handed) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == values.size()) {
                Object[] converted = convert(constructor, values);
                if (converted != null) {
                    handed.addAll(java.util.Arrays.asList(converted));
                    return constructor.newInstance(converted);
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + values.size() + " arguments");
    }

    private static Object[] convert(Executable executable, JSONArray values) {
        Parameter[] parameters = executable.getParameters();
        Object[] converted = new Object[parameters.length];
        try {
            for (int i = 0; i < parameters.length; i++) {
                Object value = values.get(i);
                converted[i] = value == null ? null
                        : JSON.parseObject(JSON.toJSONString(value), parameters[i].getParameterizedType());
                if (converted[i] == null && parameters[i].getType().isPrimitive()) {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return converted;
    }

    static Class<?> findClass(String name) throws Exception {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        String file = "/" + name + ".class";
        for (Enumeration<URL> roots = Start.class.getClassLoader().getResources("kd/bos/bd"); roots.hasMoreElements(); ) {
            URL root = roots.nextElement();
            Optional<String> found;
            if ("jar".equals(root.getProtocol())) {
                String jar = root.getPath().substring("file:".length(), root.getPath().indexOf('!'));
                try (JarFile jarFile = new JarFile(jar)) {
                    found = jarFile.stream().map(e -> e.getName()).filter(n -> n.endsWith(file)).findFirst();
                }
            } else {
                Path base = new File(root.toURI()).toPath().getParent().getParent().getParent();
                try (Stream<Path> paths = Files.walk(base.resolve("kd/bos/bd"))) {
                    found = paths.map(p -> base.relativize(p).toString().replace(File.separatorChar, '/'))
                            .filter(n -> n.endsWith(file)).findFirst();
                }
            }
            if (found.isPresent()) {
                String n = found.get();
                return Class.forName(n.substring(0, n.length() - ".class".length()).replace('/', '.'));
            }
        }
        throw new ClassNotFoundException(name + " in kd.bos.bd");
    }
}
