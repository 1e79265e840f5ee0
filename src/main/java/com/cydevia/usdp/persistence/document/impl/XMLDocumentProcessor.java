/*
 * Decides from a document's storage path which data prototype, if any, an XML file belongs to, and
 * creates or parses XMLStructuredDocument instances for those files. getPrototypeForLocation does
 * the matching, and isMyDocument, createDocument and parseDocument all go through it. The two
 * isWikiPageInside helpers call it twice to tell where a page.xml sits. Paths are matched
 * component by component through ILocation: specific rules are tested first, and null is returned
 * when nothing matches. For storages whose context counts as a group, the module rules are
 * skipped.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;

import java.io.IOException;
import java.io.InputStream;

public class XMLDocumentProcessor implements IExtendedDocumentProcessor
{
	public static final String XML_DOC_SUFFIX = ".xml";
	public static final String XML_DOC_FORMAT_ID = "xml";

    /**
     * Works out the group flag from the storage's context id, so the module prototypes are only
     * considered for non-group storages.
     */
    public static String getPrototypeForLocation(ILocation location, IDocumentStorage storage)
    {
        return getPrototypeForLocation(location, isGroup(storage.getContextId()));
    }


    public static String getPrototypeForLocation(ILocation location, boolean isGroup)
    {
        // Checked before anything else, so a template under this path gets null even if a module,
        // wiki or work item rule would otherwise match.
        if (location.startsWithComponentSequence("/.cydevia/projects/templates/"))
        { // template files get no prototype
            return null;
        }

        // global means an absolute path rooted at .cydevia; project means the first component is
        // anything other than .cydevia.
        boolean global = !location.isRelative() && ".cydevia".equals(location.getFirstComponent());
        // The two flags are never both true; both are false for a relative path whose first
        // component is .cydevia.
        boolean project = !".cydevia".equals(location.getFirstComponent());

        int comCnt = location.getComponentCount();

        String name = location.getLastComponent();

        
        // Matches anywhere under either modules directory, but only in non-group storages. A
        // module.xml or document.xml below it gives Module, and a workflowsignature- file whose
        // parent is workflowsignatures gives DocumentWorkflowSignature.
        if (!isGroup && (location.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents())
                || location.containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents())))
        {            
            if ("module.xml".equals(name) || "document.xml".equals(name))
            {
                return "Module";
            }
            
            String dirName = location.getParentLocation() != null ? location.getParentLocation().getLastComponent() : null;
            if ("workflowsignatures".equals(dirName) && name.startsWith("workflowsignature-"))
            {
                return "DocumentWorkflowSignature";
            }
        }
            
        // A page.xml under any _wiki component is a WikiPage, whatever the storage kind and
        // whether or not the path is under .cydevia.
        if (location.containsComponent("_wiki") && "page.xml".equals(name))
		{
        	return "WikiPage";
		}

        if (location.containsComponentSequence(CydeviaProperties.RICHPAGE_DIR_NAME.getComponents()) && "page.xml".equals(name))
        {
            return "RichPage";
        }
        
        // Past this point only paths inside .cydevia or a modules directory can get a prototype.
        // Wiki and rich pages elsewhere were already handled above.
        if (!location.containsComponent(".cydevia") && 
                !location.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents()) &&
                !location.containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents()))
        {
            return null;
        }


        // Treat pos as the index where the match starts. With this three-component sequence, pos
        // == comCnt - 4 means exactly one component, the file name, follows. For example,
        // proj/.cydevia/tracker/baselines/b.xml has 5 components and pos 1. Baselines are only
        // recognized for non-global paths.
        int pos = location.findComponentSequence(".cydevia/tracker/baselines");
        if (!global)
        {
            if (pos != -1 && pos == comCnt - 4)
                return "Baseline";
        }
        pos = location.findComponentSequence(".cydevia/tracker/timepoints");
        if (pos != -1 && pos == comCnt - 4)
            return "TimePoint";

        // comCnt - 5 leaves one directory between testruns and the file, as in
        // .../testruns/<id>/testrun.xml. comCnt - 6 adds a workflowsignatures directory, as in
        // .../testruns/<id>/workflowsignatures/workflowsignature-1.xml.
        pos = location.findComponentSequence(".cydevia/testing/testruns");
        if (pos != -1)
        {
            if (pos == comCnt - 5)
            {
                if ("testrun.xml".equals(name))
                {
                    return "TestRun";
                } else if ("page.xml".equals(name))
                {
                    return "WikiPage";
                }
            }
            else if (pos == comCnt - 6) 
            {
                String dirName = location.getParentLocation() != null ? location.getParentLocation().getLastComponent() : null;
                if ("workflowsignatures".equals(dirName) && name.startsWith("workflowsignature-"))
                {
                    return "TestRunWorkflowSignature";
                }
            }
        }

        // Uses the same one-directory depth as test runs: .../plans/<id>/plan.xml is a Plan and
        // .../plans/<id>/page.xml is a WikiPage.
        pos = location.findComponentSequence(".cydevia/planning/plans");
        if (pos != -1 && pos == comCnt - 5)
        {
            if ("plan.xml".equals(name))
            {
                return "Plan";
            } else if ("page.xml".equals(name))
            {
                return "WikiPage";
            }
        }

        pos = location.findComponentSequence(".cydevia/tracker/categories");
        if (!global && pos != -1 && pos == comCnt - 4)
            return "Category";

        boolean wi = location.containsComponentSequence("workitems");

        // Comment files are told apart by path. Under workitems they are Comment; otherwise they
        // are TestRunComment under the test runs sequence and ModuleComment anywhere else that
        // reached this point.
        if (!global && name.startsWith("comment-"))
        {
            if (wi)
            {
                return "Comment";
            }
            boolean testRun = location.containsComponentSequence(".cydevia/testing/testruns");
            return testRun ? "TestRunComment" : "ModuleComment";
        }

        if (!global && wi && name.startsWith("workrecord-"))
            return "WorkRecord";

        if (!global && wi && name.equals("workitem.xml"))
            return "WorkItem";

        // The two-component sequence must be the last two components, so only the
        // cydevia-project.xml file itself maps to Project.
        pos = location.findComponentSequence(".cydevia/cydevia-project.xml");
        if (!global && pos != -1 && pos == comCnt - 2)
            return "Project";

        // Users are only recognized outside projects, in the path beginning with
        // .cydevia/user-management/users/.
        if (!project && location.startsWithComponentSequence(".cydevia/user-management/users/") && name.equals("user.xml"))
            return "User";

        // On null, isMyDocument declines the file and createDocument throws.
        return null;
    }

    /**
     * Both test-run and plan folders give WikiPage for page.xml, so the page counts as inside a
     * test run only if a sibling testrun.xml maps to TestRun. loc must have a parent location.
     */
    static boolean isWikiPageInsideTestRun(ILocation loc)
    {

        if ("WikiPage".equals(getPrototypeForLocation(loc, false))
                && "TestRun".equals(getPrototypeForLocation(loc.getParentLocation().append("testrun.xml"), false)))
        {
            return true;
        }

        return false;
    }
    
    /**
     * Same check as isWikiPageInsideTestRun, but with a sibling plan.xml and the Plan prototype.
     */
    static boolean isWikiPageInsidePlan(ILocation loc)
    {
        if ("WikiPage".equals(getPrototypeForLocation(loc, false))
                && "Plan".equals(getPrototypeForLocation(loc.getParentLocation().append("plan.xml"), false)))
        {
            return true;
        }
        
        return false;
    }

	/**
	 * A missing context id or context name counts as a group, and so does a name starting with two
	 * dashes.
	 */
	private static boolean isGroup(IContextId contextId)
	{
		if (contextId == null)
			return true;
		
		String context = contextId.getContextName();
		if (context == null)
			return true;
		
		return context.startsWith("--");
	}
	
	public boolean isMyDocument(IDocumentStorage docStor, ILocation location,
	        RestartableInputStream is)
	{
	    if (location.getLastComponent().endsWith(XML_DOC_SUFFIX) && getPrototypeForLocation(location, docStor) != null)
            return true;
	    
		return false;
	}
	
	public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format)
	{
		String proto = getPrototypeForLocation(location, docStor);
		// Unlike parseDocument, creating a document requires a prototype, so a path with no match
		// fails at once.
		if (proto == null)
			throw new IllegalArgumentException("No prototype found for location " + location);
		
		// Any exception from construction or init is wrapped in an unchecked RuntimeException.
		try
		{
			XMLStructuredDocument document = new XMLStructuredDocument(docStor, location, XML_DOC_FORMAT_ID, true, proto);
			document.init(null);
			return document;
		}
		catch (Exception e)
		{
			throw new RuntimeException("INTERNAL ERROR", e);
		}
	}
	
	public IDocument parseDocument(IDocumentStorage docStor, ILocation location,
	        InputStream content) throws UnknownDocumentFormatException, PersistenceException
	{
		try
		{
			// The prototype may be null here, since parsing does not check it first.
			XMLStructuredDocument document = new XMLStructuredDocument(docStor, location, XML_DOC_FORMAT_ID, false, getPrototypeForLocation(location, docStor));
			// content must be a RestartableInputStream. Otherwise the cast throws inside the try
			// and comes out as a PersistenceException, like every other failure here.
			final RestartableInputStream docStream = (RestartableInputStream)content;
			document.init(new DOMInputStreamSource(new IDocument.IInputStreamSource()
			{
				@Override
				public InputStream createInputStream() throws IOException
				{
					// Each call returns the same stream instance rather than opening a new one.
					return docStream;
				}
			}));
			return document;
		}
		catch (Exception e)
		{
			throw new PersistenceException(e);
		}
	}
	
	@Override
	public String getFormat()
	{
		return XML_DOC_FORMAT_ID;
	}
}
