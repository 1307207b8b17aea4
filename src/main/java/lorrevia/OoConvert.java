/*
 * Converts a document file to PDF through an office process reached over the UNO bridge.
 * ConvertDocument first gets a component context from getMTPComponentContext, which either
 * connects to the address in the MTP_UNO_URL environment variable or bootstraps a default office.
 * It then asks the Desktop service for a component loader and loads the source hidden. Next it
 * builds the PDF export filter settings from its arguments, stores the result at the target path
 * and disposes the document. Connection failures surface as NoOpenOfficeException and conversion
 * failures as ProcessException. The instance fields carry the loader, the open document and the
 * success flag between these phases within one call.
 */
package lorrevia;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;

/**
 * Holds per-call state, so one instance should not run two conversions at once: a second call
 * would overwrite the shared document and flag fields of the first.
 */
public class OoConvert {
    /**
     * The loaded document; kept as a field so the catch block can dispose it when any later step
     * throws.
     */
    XComponent xComponent = null;
    /**
     * Set during the connection phase and used by the loading phase of the same call.
     */
    XComponentLoader aLoader = null;
    /**
     * Read by the finally block to choose the log message; it becomes true only once the target
     * file is seen on disk.
     */
    boolean conversionSucceeded = false;

    public OoConvert() {
    }


    //параметры сурово не проверяются, надо следить, чтобы исходный файл существовал и был правильный, а результирующая папка - была
    public void ConvertDocument(String sourcePath, String targetPath, Boolean pdfa, Boolean exportPageRange, int startpage, int endpage, Boolean optimizeForPrint, Boolean bookmarks) throws ProcessException, NoOpenOfficeException {
        // Reset first because the instance may be reused, and a true left from a previous call
        // would make a failed run report success.
        conversionSucceeded = false;

        // проверяем подключение к UNO серверу
        try {
            // Any exception in this block is caught below and rethrown as
            // NoOpenOfficeException("OpenOffice not found."), including the more specific
            // NoOpenOfficeExceptions thrown here, so callers only see the generic message.
            XComponentContext xContext = getMTPComponentContext();

            if (xContext == null)
                throw new NoOpenOfficeException("ERROR: failed call to Bootstrap.bootstrap()");
            // The service manager of the context, local or remote, is what creates the Desktop
            // instance.
            XMultiComponentFactory xMCF = xContext.getServiceManager();
            if (xMCF == null)
                throw new NoOpenOfficeException("ERROR: failed call to xContext.getServiceManager()");

            Object oDesktop = xMCF.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
            if (oDesktop == null)
                throw new NoOpenOfficeException("ERROR: failed call to xMCF.createInstanceWithContext(\"com.sun.star.frame.Desktop\", xContext)");

            // The Desktop object is untyped over the bridge, so it must be queried for the
            // XComponentLoader interface before documents can be loaded.
            aLoader = UnoRuntime.queryInterface(XComponentLoader.class, oDesktop);
            if (aLoader == null)
                throw new NoOpenOfficeException("ERROR: failed call to UnoRuntime.queryInterface(XComponentLoader)");

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            throw new NoOpenOfficeException("OpenOffice not found.");
        }


        // открываем файл
         try {
            String pageRangeStr = "";
            // A range is checked only when requested: startpage 3 and endpage 7 give "3-7", while
            // 5 and 2, or any page below 1, throw; that ProcessException is caught below and
            // rethrown as the generic "Error in OpenOffice".
            if (exportPageRange) {
                if (startpage <1 || endpage < 1 || startpage > endpage)
                    throw new ProcessException ("Page range parameters invalid.");
                else pageRangeStr = String.valueOf(startpage) + "-" + String.valueOf(endpage);
                }
            // The office needs URLs, not file system paths, so both paths are made absolute file
            // URIs first.
            String docurl = toURL(sourcePath);
            String storeUrl = toURL(targetPath);

            PropertyValue[] loadProps = new PropertyValue[1];
            loadProps[0] = new PropertyValue();
            // Hidden keeps the office from showing a window for the document while it is
            // converted.
            loadProps[0].Name = "Hidden";
            loadProps[0].Value = new Boolean (true);

            // "_blank" opens the document in a new frame with no search flags; a null result is
            // treated as an unusable source URL.
            xComponent = aLoader.loadComponentFromURL(docurl, "_blank", 0, loadProps);
            if (xComponent == null)
                throw new ProcessException("The document URL is not valid.");
            System.out.println("Document " + sourcePath + " loaded");


            Boolean useLossless = false;
            //jpeg quality
            int quality = optimizeForPrint? 90 : 80;
            Boolean reduceResolution = !optimizeForPrint;
            int maxResolution = 300;

            // The array length must equal the number of slots filled below, indices 0 to 35;
            // adding a setting means raising it, or the new index throws
            // ArrayIndexOutOfBoundsException.
            PropertyValue[] filterDataProps = new PropertyValue[36];
            filterDataProps[0] = new PropertyValue();
            filterDataProps[0].Name =  "SelectPdfVersion" ;
            // The pdfa flag alone chooses between the two versions this code can produce.
            filterDataProps[0].Value =  pdfa ? 1 : 0 ;   // 0: latest PDF, 1: pdf/a-1b, 2: pdfa-2b

            filterDataProps[1] = new PropertyValue();
            filterDataProps[1].Name = "IsSkipEmptyPages" ;
            // Fixed true, not taken from any argument.
            filterDataProps[1].Value = new Boolean (true);   // on export always skip empty pages

            filterDataProps[2] = new PropertyValue();
            filterDataProps[2].Name = "OpenInFullScreenMode" ;
            filterDataProps[2].Value = new Boolean (false);

            filterDataProps[3] = new PropertyValue();
            filterDataProps[3].Name = "UseLosslessCompression" ;
            filterDataProps[3].Value = new Boolean (useLossless);

            filterDataProps[4] = new PropertyValue();
            filterDataProps[4].Name = "Quality" ;
            filterDataProps[4].Value = quality;  // jpeg quality

            filterDataProps[5] = new PropertyValue();
            filterDataProps[5].Name = "ReduceImageResolution" ;
            filterDataProps[5].Value =  new Boolean (reduceResolution);

            filterDataProps[6] = new PropertyValue();
            filterDataProps[6].Name = "MaxImageResolution" ;
            filterDataProps[6].Value = maxResolution;

            filterDataProps[7] = new PropertyValue();
            filterDataProps[7].Name = "ExportBookmarks" ;
            filterDataProps[7].Value =  new Boolean ( bookmarks);

            filterDataProps[8] = new PropertyValue();
            filterDataProps[8].Name = "DisplayPDFDocumentTitle" ;
            filterDataProps[8].Value =  new Boolean (false);

            filterDataProps[9] = new PropertyValue();
            filterDataProps[9].Name = "InitialView" ;
            filterDataProps[9].Value = 0; // 0: use - 1: Page - 2 outlines - 3: thumbnails

            filterDataProps[10] = new PropertyValue();
            filterDataProps[10].Name = "Magnification" ;
            filterDataProps[10].Value = 1;
            // 0: use 1: fit page 2: fit width 3: fit visible 4: 100%

            filterDataProps[11] = new PropertyValue();
            filterDataProps[11].Name = "CenterWindow" ;
            filterDataProps[11].Value =  new Boolean (false);

            filterDataProps[12] = new PropertyValue();
            filterDataProps[12].Name = "ResizeWindowToInitialPage" ;
            filterDataProps[12].Value =  new Boolean(false);

            filterDataProps[13] = new PropertyValue();
            filterDataProps[13].Name = "HideViewerMenubar" ;
            filterDataProps[13].Value =  new Boolean(false);

            filterDataProps[14] = new PropertyValue();
            filterDataProps[14].Name = "HideViewerToolbar" ;
            filterDataProps[14].Value = new Boolean(false);

            filterDataProps[15] = new PropertyValue();
            filterDataProps[15].Name = "HideViewerWindowControls" ;
            filterDataProps[15].Value =  new Boolean(false);

            filterDataProps[16] = new PropertyValue();
            filterDataProps[16].Name = "OpenBookmarkLevels" ;
            filterDataProps[16].Value = -1;

            filterDataProps[17] = new PropertyValue();
            filterDataProps[17].Name = "InitialPage" ;
            filterDataProps[17].Value = 1;

            filterDataProps[18] = new PropertyValue();
            filterDataProps[18].Name = "PageLayout" ;
            filterDataProps[18].Value = 1 ; // 0: use - 1: default - 2 single - 3: continuous - 4: columns left -> right - 5: columns right -> left

            filterDataProps[19] = new PropertyValue();
            filterDataProps[19].Name = "ExportBookmarksToPDFDestination" ;
            filterDataProps[19].Value = new Boolean(false);

            filterDataProps[20] = new PropertyValue();
            filterDataProps[20].Name = "ConvertOOoTargetToPDFTarget" ;
            filterDataProps[20].Value = new Boolean(false);

            filterDataProps[21] = new PropertyValue();
            filterDataProps[21].Name = "ExportLinksRelativeFsys" ;
            filterDataProps[21].Value = new Boolean(false);

            filterDataProps[22] = new PropertyValue();
            filterDataProps[22].Name = "PDFViewSelection" ;
            filterDataProps[22].Value = 0 ;// 0: use - 1: fit page 2: fit width 3: fit visible 4: 100%

            filterDataProps[23] = new PropertyValue();
            filterDataProps[23].Name = "Printing" ;
            filterDataProps[23].Value =  2 ;//  0: deny - 1: low resolution - 2: high resolution

            filterDataProps[24] = new PropertyValue();
            filterDataProps[24].Name = "Changes" ;
            filterDataProps[24].Value =  4 ; // 0: deny - 1: inserting pages - 2: any but page extraction - 3: filling forms - 4: modification of content - 5: any

            filterDataProps[25] = new PropertyValue();
            filterDataProps[25].Name = "EnableCopyingOfContent" ;
            filterDataProps[25].Value =  new Boolean(true);

            filterDataProps[26] = new PropertyValue();
            filterDataProps[26].Name =  "EnableTextAccessForAccessibilityTools" ;
            filterDataProps[26].Value =  new Boolean(true);

            filterDataProps[27] = new PropertyValue();
            filterDataProps[27].Name = "UseTaggedPDF" ;
            filterDataProps[27].Value = new Boolean(true);

            filterDataProps[28] = new PropertyValue();
            filterDataProps[28].Name = "ExportNotes" ;
            filterDataProps[28].Value = new Boolean(false);

            filterDataProps[29] = new PropertyValue();
            filterDataProps[29].Name = "ExportNotesPages" ;
            filterDataProps[29].Value = new Boolean(false);

            filterDataProps[30] = new PropertyValue();
            filterDataProps[30].Name = "UseTransitionEffects" ;
            filterDataProps[30].Value = new Boolean(false);

            filterDataProps[31] = new PropertyValue();
            filterDataProps[31].Name = "ExportFormFields" ;
            filterDataProps[31].Value = new Boolean(false);

            filterDataProps[32] = new PropertyValue();
            filterDataProps[32].Name = "FirstPageOnLeft" ;
            filterDataProps[32].Value = new Boolean(false);

            filterDataProps[33] = new PropertyValue();
            filterDataProps[33].Name = "RestrictPermissions" ;
            filterDataProps[33].Value = new Boolean(false);

            filterDataProps[34] = new PropertyValue();
            filterDataProps[34].Name = "EncryptFile" ;
            filterDataProps[34].Value = new Boolean(false);

            filterDataProps[35] = new PropertyValue();
            filterDataProps[35].Name = "PageRange" ;
            // An empty string when no range was requested, otherwise the "start-end" text built
            // above.
            filterDataProps[35].Value = pageRangeStr;



            PropertyValue[] storeProps = new PropertyValue[3];
            storeProps[0] = new PropertyValue();
            storeProps[0].Name = "FilterName";
            // Selects the Writer PDF export filter, which reads the FilterData array below.
            storeProps[0].Value = "writer_pdf_Export";

            storeProps[1] = new PropertyValue();
            storeProps[1].Name = "FilterData";
            storeProps[1].Value = filterDataProps;

            storeProps[2] = new PropertyValue();
            storeProps[2].Name = "Overwrite";
            // Lets a PDF already at the target path be replaced instead of failing the store.
            storeProps[2].Value = new Boolean(true);

            XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);
            if (xStorable == null)
                throw new ProcessException("ERROR: failed call to UnoRuntime.queryInterface(XStorable)");
            // storeToURL writes the PDF as a copy, then the document is disposed and its field
            // cleared so the catch block below cannot dispose it a second time.
            xStorable.storeToURL(storeUrl, storeProps);
            xComponent.dispose();
            xComponent = null;
            xStorable = null;


            // Success is judged only by the target file existing after the store returns.
            File targetFile = new File(targetPath);
            if (targetFile.exists())
                conversionSucceeded=true;


        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            // Disposes a document left open by a failed step, so a hidden document does not stay
            // loaded in the office process.
            if (xComponent != null) {
                xComponent.dispose();
                xComponent = null;
            }
            // The original exception is only printed; callers receive this fixed message.
            throw new ProcessException("Error in OpenOffice"); }

         finally {
            // Runs on success and on failure alike; the message depends only on the flag set after
            // the file check.
            if (!conversionSucceeded) {
                System.out.println( "Document export failed!");
                 }
             else
                 System.out.println( "Document " + sourcePath + " exported to " + targetPath + ".");
                 }
    }



    private String toURL(String path) {
        return new File(path).toPath().toUri().toString();
    }

    /**
     * 1.getting component context from scratch OpenOffice
     * 2.getting context by UNO connection
     */
    public XComponentContext getMTPComponentContext() throws ProcessException, NoOpenOfficeException {

        // When this variable is set, the remote office at that address is used; otherwise a local
        // office is bootstrapped.
        String unoURL = System.getenv("MTP_UNO_URL");

        if (unoURL != null) {
            System.err.println("UNO_URL is not null:" + unoURL);

            try {
                // getting component context from scratch
                XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null);

                // getting service manager from local component context
                XMultiComponentFactory xLocalServiceManager = xLocalContext.getServiceManager();

                // getting urlresolver from local service manager
                Object urlResolver = xLocalServiceManager.createInstanceWithContext(
                        "com.sun.star.bridge.UnoUrlResolver", xLocalContext );

                // query XUnoUrlResolver interface from urlresolver
                XUnoUrlResolver xUnoUrlResolver =
                        UnoRuntime.queryInterface(XUnoUrlResolver.class, urlResolver );

                // import remote starting context into local component manager
                Object initialObject = xUnoUrlResolver.resolve("uno:" + unoURL);

                // The object resolved from the URL exposes its context only as a property, so it
                // is queried as a property set first.
                XPropertySet xPropertySet =
                        UnoRuntime.queryInterface( XPropertySet.class, initialObject);

                // DefaultContext on the resolved object is the remote office's component context.
                Object context = xPropertySet.getPropertyValue("DefaultContext");

                XComponentContext remoteContext =
                        UnoRuntime.queryInterface( XComponentContext.class, context );

                // touch the remote service manager so an unusable remote context fails here
                remoteContext.getServiceManager();

                // ConvertDocument uses this remote context to reach the service manager and
                // Desktop of the remote office.
                return remoteContext;

            } catch (Exception e) {
                // Any exception along the resolve chain becomes this exception, so a bad address,
                // refused connection or missing interface are not told apart.
                throw new NoOpenOfficeException ("cannot connect to given UNO instance: " +  unoURL);
            }
        }  else  {
            System.err.println("no UNO_URL given. Using default bootstrap ...");

            try {
                // Bootstrap.bootstrap starts a local office process and returns a context
                // connected to it.
                return Bootstrap.bootstrap();
            }
            catch (Exception e) {
                // The cause is dropped; only this fixed message reaches the caller.
                throw new NoOpenOfficeException("ERROR: Could not bootstrap default Office.");
            }
        }
    }
}
