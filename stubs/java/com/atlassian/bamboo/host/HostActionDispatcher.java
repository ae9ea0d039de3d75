// Part of the stand-in Bamboo host (stubs/): runs the descriptor's xwork actions as Struts would.
// It binds the request parameters to the action's setters, sets Struts' ServletActionContext
// request and response, calls execute(), and renders the FreeMarker page mapped to the result with
// the action as the model (a null result means the action has redirected already).
package com.atlassian.bamboo.host;

import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.springframework.context.ApplicationContext;

import freemarker.cache.ClassTemplateLoader;
import freemarker.ext.beans.BeansWrapper;
import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

public class HostActionDispatcher extends HttpServlet {
    private final ApplicationContext context;
    private final String baseUrl;
    private final Map<String, Map<String, String>> actions = new LinkedHashMap<>();
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);

    public HostActionDispatcher(ApplicationContext context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        freemarker.setTemplateLoader(new ClassTemplateLoader(HostActionDispatcher.class, "/"));
        freemarker.setDefaultEncoding("UTF-8");
        freemarker.setURLEscapingCharset("UTF-8");
        freemarker.setOutputFormat(HTMLOutputFormat.INSTANCE);
        freemarker.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        freemarker.setObjectWrapper(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_32).build());
    }

    public void addAction(String path, Map<String, String> results) {
        actions.put(path, results);
    }

    public List<String> getActionPaths() {
        return new ArrayList<>(actions.keySet());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        Map<String, String> results = actions.get(path);
        if (results == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Object action = context.getBean(path);
        bind(action, request.getParameterMap());
        // The context starts from an empty map, so unlike the one Struts builds for each request
        // it carries no parameters, session or value stack.
        ActionContext.setContext(new ActionContext(new HashMap<>()));
        ServletActionContext.setRequest(request);
        ServletActionContext.setResponse(response);
        ServletActionContext.setServletContext(getServletContext());
        try {
            String result = ((Action) action).execute();
            if (result == null || response.isCommitted()) {
                return;
            }
            String page = results.get(result);
            if (page == null) {
                throw new ServletException("No page for the result " + result + " of " + path);
            }
            StringWriter html = new StringWriter();
            freemarker.getTemplate(StringUtils.removeStart(page, "/")).process(model(action, request), html);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(html.toString());
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            ActionContext.setContext(null);
        }
    }

    private TemplateHashModel model(Object action, HttpServletRequest request) throws TemplateModelException {
        BeansWrapper wrapper = (BeansWrapper) freemarker.getObjectWrapper();
        TemplateHashModel bean = (TemplateHashModel) wrapper.wrap(action);
        Map<String, Object> extras = new HashMap<>();
        extras.put("action", action);
        extras.put("req", request);
        extras.put("baseUrl", baseUrl);
        return new TemplateHashModel() {
            @Override
            public TemplateModel get(String key) throws TemplateModelException {
                return extras.containsKey(key) ? wrapper.wrap(extras.get(key)) : bean.get(key);
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        };
    }

    // Each parameter goes to the setter of its name (a trailing [] dropped), converted to its type.
    static void bind(Object action, Map<String, String[]> parameters) {
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String setter = "set" + StringUtils.capitalize(StringUtils.removeEnd(parameter.getKey(), "[]"));
            String[] values = parameter.getValue();
            for (Method method : action.getClass().getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterCount() != 1) {
                    continue;
                }
                // Only String, String[], List, boolean, int and long setters (and their wrapper
                // types) are filled; a setter of any other type, such as double or an enum, is
                // skipped, while Struts converts those as well.
                Class<?> type = method.getParameterTypes()[0];
                try {
                    Object value;
                    if (type == String.class) {
                        value = values[0];
                    } else if (type == String[].class) {
                        value = values;
                    } else if (type == List.class) {
                        value = new ArrayList<>(Arrays.asList(values));
                    } else if (type == Boolean.class || type == boolean.class) {
                        value = Boolean.valueOf(values[0]);
                    } else if (type == Integer.class || type == int.class) {
                        value = Integer.valueOf(values[0].trim());
                    } else if (type == Long.class || type == long.class) {
                        value = Long.valueOf(values[0].trim());
                    } else {
                        continue;
                    }
                    method.invoke(action, value);
                    break;
                } catch (NumberFormatException | ReflectiveOperationException e) {
                    // a value that does not convert is left out, as Struts does
                }
            }
        }
    }
}
