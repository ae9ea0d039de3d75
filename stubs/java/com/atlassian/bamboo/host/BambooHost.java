// The stand-in Bamboo host (stubs/): Bamboo cannot be had here, so this main class does the host's
// part. It reads the plug-in's descriptor atlassian-plugin.xml from the classpath, builds the host's
// services and then every component, servlet, filter, action and REST resource of the descriptor
// through one Spring context with constructor autowiring, calls onStart of each LifecycleAware
// component, and serves it all on Jetty over HTTP and HTTPS.
//
// Settings (system properties): bamboo.http.port (8085), bamboo.https.port (8443),
// bamboo.baseurl (http://localhost:<http port>), bamboo.home (target/bamboo-home),
// bamboo.users (a users file instead of the bundled bamboo-users.txt).
package com.atlassian.bamboo.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.fileserver.SystemDirectory;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BambooHost {
    private static final Logger LOGGER = Logger.getLogger(BambooHost.class.getName());

    private final String baseUrl;
    private final Server server;
    private final GenericApplicationContext context = new GenericApplicationContext();
    private final HostScheduler scheduler = new HostScheduler();
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final Map<String, Object> hostServices = new LinkedHashMap<>();
    private final HostActionDispatcher actionDispatcher;

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("bamboo.http.port", 8085);
        BambooHost host = new BambooHost(httpPort, Integer.getInteger("bamboo.https.port", 8443),
                System.getProperty("bamboo.baseurl", "http://localhost:" + httpPort));
        host.start();
        System.out.println("Bamboo (stand-in host) at " + host.baseUrl + " ; home " + SystemDirectory.getApplicationHome()
                + " ; mail and SMS outbox " + new File(SystemDirectory.getApplicationHome(), "outbox")
                + " ; log " + new File(SystemDirectory.getApplicationHome(), "logs/atlassian-bamboo.log"));
        host.server.join();
    }

    @SuppressWarnings("unchecked")
    public BambooHost(int httpPort, int httpsPort, String baseUrl) throws Exception {
        this.baseUrl = baseUrl;
        System.setProperty("bamboo.baseurl", baseUrl);
        configureLogging();
        Element descriptor = readDescriptor();

        String i18n = null;
        // Only the last i18n resource's location is kept, whereas the plug-in framework loads
        // every i18n resource a descriptor declares.
        for (Element resource : children(descriptor, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                i18n = resource.getAttribute("location");
            }
        }
        HostServices services = new HostServices(baseUrl, i18n);
        HostPluginSettings pluginSettings = new HostPluginSettings();
        ActiveObjects activeObjects = new ActiveObjects();
        for (Object service : new Object[] {services, pluginSettings, HostDirectory.get(), new HostTemplateRenderer(), scheduler,
                eventPublisher, activeObjects, new SystemDirectory()}) {
            for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
                hostServices.put(type.getName(), service);
                for (Class<?> implemented : type.getInterfaces()) {
                    hostServices.put(implemented.getName(), service);
                }
            }
        }

        // component-import: the host's services; each instance goes into the context once.
        Map<Object, Boolean> imported = new IdentityHashMap<>();
        for (Element componentImport : children(descriptor, "component-import")) {
            Object service = hostServices.get(componentImport.getAttribute("interface"));
            if (service == null) {
                throw new IllegalStateException("The host has no service " + componentImport.getAttribute("interface"));
            }
            if (imported.put(service, Boolean.TRUE) == null) {
                register(service);
            }
        }
        for (Element ao : children(descriptor, "ao")) {
            for (Element entity : children(ao, "entity")) {
                activeObjects.migrate((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
            }
        }

        for (Element component : children(descriptor, "component")) {
            context.registerBean(component.getAttribute("class"), Class.forName(component.getAttribute("class")));
        }
        Map<String, String> servlets = new LinkedHashMap<>();
        for (Element servlet : children(descriptor, "servlet")) {
            context.registerBean(servlet.getAttribute("key"), Class.forName(servlet.getAttribute("class")));
            for (Element pattern : children(servlet, "url-pattern")) {
                servlets.put("/plugins/servlet" + pattern.getTextContent().trim(), servlet.getAttribute("key"));
            }
        }
        Map<String, String> filters = new LinkedHashMap<>();
        for (Element filter : children(descriptor, "servlet-filter")) {
            context.registerBean(filter.getAttribute("key"), Class.forName(filter.getAttribute("class")));
            for (Element pattern : children(filter, "url-pattern")) {
                // The map is keyed by filter, so a servlet-filter with several url-patterns keeps
                // only its last one, and location and weight are not read: filters run after
                // HostUserFilter in descriptor order, while the plug-in framework maps every
                // pattern and orders filters by location and weight.
                filters.put(filter.getAttribute("key"), pattern.getTextContent().trim());
            }
        }
        Map<String, List<String>> restResources = new LinkedHashMap<>();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // Only classes annotated with @Path are taken from the packages; @Provider classes there,
        // which the Atlassian REST module also registers, are left out.
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (Element rest : children(descriptor, "rest")) {
            List<String> names = new ArrayList<>();
            for (Element pkg : children(rest, "package")) {
                for (BeanDefinition found : scanner.findCandidateComponents(pkg.getTextContent().trim())) {
                    context.registerBean(found.getBeanClassName(), Class.forName(found.getBeanClassName()));
                    names.add(found.getBeanClassName());
                }
            }
            restResources.put("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*", names);
        }
        actionDispatcher = new HostActionDispatcher(context, baseUrl);
        for (Element xwork : children(descriptor, "xwork")) {
            for (Element pkg : children(xwork, "package")) {
                for (Element action : children(pkg, "action")) {
                    String path = pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action";
                    context.registerBean(path, Class.forName(action.getAttribute("class")), bd -> bd.setScope(BeanDefinition.SCOPE_PROTOTYPE));
                    Map<String, String> results = new LinkedHashMap<>();
                    for (Element result : children(action, "result")) {
                        results.put(result.getAttribute("name"), result.getTextContent().trim());
                    }
                    actionDispatcher.addAction(path, results);
                }
            }
        }
        context.refresh();

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addFilter(new FilterHolder(new HostUserFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            handler.addFilter(new FilterHolder((Filter) context.getBean(filter.getKey())), filter.getValue(), EnumSet.of(DispatcherType.REQUEST));
        }
        for (Map.Entry<String, String> servlet : servlets.entrySet()) {
            handler.addServlet(new ServletHolder((Servlet) context.getBean(servlet.getValue())), servlet.getKey());
        }
        for (Map.Entry<String, List<String>> rest : restResources.entrySet()) {
            ResourceConfig resourceConfig = new ResourceConfig();
            for (String name : rest.getValue()) {
                resourceConfig.registerInstances(context.getBean(name));
            }
            handler.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), rest.getKey());
        }
        handler.addServlet(new ServletHolder(actionDispatcher), "*.action");
        HostPages pages = new HostPages(baseUrl, HostDirectory.get(), eventPublisher, actionDispatcher);
        // The login and logout actions and /plugins/servlet/upm are answered by this host's own
        // pages, where Bamboo has its own screens and the Universal Plugin Manager.
        for (String path : new String[] {"/", "/userlogin.action", "/userLogout.action", HostPages.USERS_PAGE, HostPages.SMS_GATEWAY,
                "/duo/enroll", "/plugins/servlet/upm"}) {
            handler.addServlet(new ServletHolder(pages), path);
        }

        server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setPort(httpPort);
        server.addConnector(http);
        // HTTPS on a generated self-signed key for localhost is this host's own addition; Bamboo
        // as installed listens on HTTP only until HTTPS is configured.
        File keystore = selfSignedKeystore();
        if (keystore != null) {
            // The host's own calls to its https base URL trust this key, as a real server's certificate is trusted.
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keystore.getPath());
            ssl.setKeyStorePassword("changeit");
            HttpConfiguration httpsConfig = new HttpConfiguration();
            httpsConfig.addCustomizer(new SecureRequestCustomizer(false));
            ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConfig));
            https.setPort(httpsPort);
            server.addConnector(https);
        }
        server.setHandler(handler);
    }

    public void start() throws Exception {
        server.start();
        for (LifecycleAware component : context.getBeansOfType(LifecycleAware.class).values()) {
            component.onStart();
        }
        LOGGER.info("Bamboo stand-in host started at " + baseUrl);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    private <T> void register(T service) {
        context.registerBean(service.getClass().getName(), (Class<T>) service.getClass(), () -> service);
    }

    private static Element readDescriptor() throws Exception {
        try (InputStream in = BambooHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    /**
     * Logging here goes through java.util.logging to logs/atlassian-bamboo.log under the home
     * folder, with every other root handler cut to WARNING, whereas Bamboo itself logs through
     * Log4j.
     */
    private static void configureLogging() throws IOException {
        File logs = new File(SystemDirectory.getApplicationHome(), "logs");
        logs.mkdirs();
        Logger root = Logger.getLogger("");
        for (java.util.logging.Handler handler : root.getHandlers()) {
            if (handler instanceof FileHandler) {
                return;
            }
        }
        FileHandler file = new FileHandler(new File(logs, "atlassian-bamboo.log").getPath(), true);
        file.setFormatter(new SimpleFormatter());
        file.setLevel(Level.ALL);
        root.addHandler(file);
        for (java.util.logging.Handler handler : root.getHandlers()) {
            if (!(handler instanceof FileHandler)) {
                handler.setLevel(Level.WARNING);
            }
        }
    }

    // A self-signed key for localhost, made once with the JDK's keytool under the host's home.
    private static File selfSignedKeystore() throws InterruptedException {
        File keystore = new File(SystemDirectory.getApplicationHome(), "keystore.p12");
        if (!keystore.exists()) {
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "bamboo",
                        "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                        "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    return null;
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "No HTTPS: keytool failed", e);
                return null;
            }
        }
        return keystore;
    }
}
