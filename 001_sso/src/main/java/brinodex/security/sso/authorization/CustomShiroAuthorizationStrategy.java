/*
 * Decides whether a Wicket component may be instantiated or used, by checking each
 * ShiroSecurityConstraint annotation whose action matches the requested action against the current
 * Shiro subject and security manager. It extends the stock annotation strategy so that a HasRole
 * value may list several comma-separated roles, where any one of them is enough. The first failing
 * constraint is returned; null means every matching constraint held.
 */
package brinodex.security.sso.authorization;

import java.lang.annotation.Annotation;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wicketstuff.shiro.ShiroAction;
import org.wicketstuff.shiro.annotation.AnnotationsShiroAuthorizationStrategy;
import org.wicketstuff.shiro.annotation.ShiroSecurityConstraint;

public class CustomShiroAuthorizationStrategy extends AnnotationsShiroAuthorizationStrategy
{
    static final Logger log = LoggerFactory.getLogger(CustomShiroAuthorizationStrategy.class);
     
    @Override
    protected ShiroSecurityConstraint checkInvalidInstantiation(Annotation[] annotations, ShiroAction action)
    {
        // With no annotations there is nothing to check, so the request is allowed.
        if (annotations == null)
        {
            return null;
        }
         
        // Every constraint with a matching action must pass. A passing one only ends the switch
        // and the loop goes on, so a later annotation can still fail.
        for (Annotation annotation: annotations)
        {
            if (annotation instanceof ShiroSecurityConstraint)
            {
                ShiroSecurityConstraint constraint = (ShiroSecurityConstraint)annotation;
                
                if (action == constraint.action())
                {
                		/*
                		 * At this point we start our custom implementation of the 'super.checkInvalidInstantiation' method
                		 * because we have to change the way, needed roles and permissions are involved.
                		 */
                    
                    org.apache.shiro.mgt.SecurityManager sm = ThreadContext.getSecurityManager();
                    // Both the security manager and the subject come from the current thread.
                    // Roles and permissions are then checked by handing the subject's principals
                    // to the manager.
                    Subject subject = SecurityUtils.getSubject();
                    
                    switch (constraint.constraint())
                    {
                        case HasRole:
                        	
                        		/*
                        		 * This code has been added, so that several roles can be specified
                        		 * in the annotations of Apache Wicket pages:
                        		 * 
                        		 * For instance @ShiroSecurityConstraint(value = "ADMIN, SSO, USER", constraint = ShiroConstraint.HasRole, action = ShiroAction.ENABLE )
                        		 * 
                        		 * When the subject must not have all three roles, but when only 1 of this roles is needed, the 
                        		 * usual syntax is: "SSO1,SSO2,...,SSOn" 
                        		 */
                    	
                            String role = constraint.value();
                            boolean found = false;
                            
                            // Example: "ADMIN, SSO" becomes "ADMIN,SSO" and then ["ADMIN", "SSO"].
                            // A subject holding only SSO fails ADMIN, passes SSO, and the loop
                            // stops early.
                            if(role.contains(",")) {
                            		role = role.replace(" ", "");
                            		String[] roles = role.split(",");
                            		
                            		for(String r : roles) {                            		
                            				found = sm.hasRole(subject.getPrincipals(), r);
                            				
                            				if(found) break;
                            		}
                            		                            		
                            		// This break leaves the switch, so the single-role check below
                            		// is skipped. If no listed role was found, the constraint is
                            		// returned as failed.
                            		if(found) break;
                            		
                            		return constraint;
                            }
                            
                            // A value without commas is checked as one role name exactly as
                            // written, spaces included.
                            if (!sm.hasRole(subject.getPrincipals(), constraint.value()))
                            {
                                return constraint;
                            }
                            break;
                        case HasPermission:
                        		
                            if (!sm.isPermitted(subject.getPrincipals(), constraint.value()))
                            {
                                return constraint;
                            }
                            break;
                        case IsAuthenticated:
                        		
                            if (!subject.isAuthenticated())
                            {
                                return constraint;
                            }
                            break;
                        case LoggedIn:
                        		
                            // LoggedIn only asks for a principal to be present, which is a weaker
                            // test than isAuthenticated above.
                            if (subject.getPrincipal() == null)
                            {
                                return constraint;
                            }
                            break;
                            
                    }

                }
            }
        }
        // Also reached when no annotation matches the action, or when a constraint type has no
        // case in the switch.
        return null;
    }

}
