/*
 * Answers a Restlet GET with an HTML page. It prefers a file on disk at sModuleResource and
 * otherwise reads the classpath resource sResource through the class loader of instance.
 * Subclasses are expected to set these fields, since the constructor leaves placeholder text.
 * buildHtml creates that disk file by inserting a module's HTML into a shared template, and
 * returns its path.
 */
package ch.telrivik.tbx.idm.toolbox.general;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.restlet.data.MediaType;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class ServerResourceImpl extends ServerResource {

	protected String sResource = "";
	protected String sModuleResource = "";
	/**
	 * Class whose class loader is used to look up sResource.
	 */
	protected Class<?> instance = ServerResourceImpl.class;

	public ServerResourceImpl() {

		this.sModuleResource = "override me!!";
		this.sResource = "override me!!";
	}

	@Get
	public Representation represent() {

		if (sModuleResource != null) {
			File file = new File(sModuleResource);
			// A missing path or a directory falls through to the classpath copy.
			if (file.exists() && !file.isDirectory()) {
				return new FileRepresentation(file, MediaType.TEXT_HTML);
			}
		}

		InputStream inputStream = instance.getClassLoader().getResourceAsStream(sResource);
		StringWriter writer = new StringWriter();

		try {
			// Read failures are only printed, so the response may hold partial or empty text.
			IOUtils.copy(inputStream, writer,"UTF-8");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		return new StringRepresentation(writer.toString(), MediaType.TEXT_HTML);
	}

	protected String buildHtml(String sInnerModuleResource, String htmlNameOfModule,
			InputStream inputStreamOfModuleResource) {

		String sCurrentDir = System.getProperty("user.dir") + "//";
		String sTemplatePath = sCurrentDir + "resources/html/" + "template.html";
		String sModulePath = sCurrentDir + "resources/html/" + htmlNameOfModule;

		File file = new File(sModulePath);

		// An existing module file is returned as is, so later template or module changes do not
		// reach it until that file is deleted.
		if (file.exists() && !file.isDirectory()) {
			return sModulePath;
		}
		Path pathOfTemplate;

		try {

			pathOfTemplate = Paths.get(sTemplatePath);
			List<String> templateLines = Files.readAllLines(pathOfTemplate, StandardCharsets.UTF_8);

			StringWriter writer = new StringWriter();
			int position = 0;
			// position ends at the index of the first line containing CONTENT_OF_MODULE, or at the
			// line count if there is none, which appends the module text. Example: a marker on the
			// sixth line gives position 5, so the module text goes just before it and the marker
			// line stays.
			for (String line : templateLines) {
				if (line.contains("CONTENT_OF_MODULE")) {
					break;
				}
				position++;
			}
			try {
				// A null stream inserts an empty line where the module content would go.
				if (inputStreamOfModuleResource != null) {
					IOUtils.copy(inputStreamOfModuleResource, writer, "UTF-8");
				}

				templateLines.add(position, writer.toString());

				Path pathOfResource = Paths.get(sModulePath);
				Files.write(pathOfResource, templateLines, StandardCharsets.UTF_8);

				return sModulePath;

			} catch (IOException e) {
				System.out.println(e.getMessage());
				// null tells the caller that no page file is available.
				return null;
			}
		} catch (IOException ioException) {
			System.out.println(ioException.getMessage());
			return null;
		}
	}

}
