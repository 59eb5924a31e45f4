/*
 * Constructing the class parses RunXMLData.xml from the class path into the five static schemes of
 * RunXMLData, and skips the work when run0to5 is already set. Each scheme element becomes a
 * Scheme, and each lesson inside it becomes a Training. A Training takes its week from the number
 * attribute of its parent element and its time from the sum of its steps' times. Any failure,
 * including a file with fewer than five schemes, ends in an IllegalStateException.
 */
package com.velravia.RunTrainer;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the training schemes of RunXMLData from RunXMLData.xml, once.
 */
public class RunTrainer {
	public RunTrainer() {
		if (RunXMLData.run0to5 == null) {
			try {
				InputStream in = RunTrainer.class.getResourceAsStream("RunXMLData.xml");
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				in.close();
				NodeList schemes = doc.getElementsByTagName("scheme");
				RunXMLData.Scheme[] loaded = new RunXMLData.Scheme[schemes.getLength()];
				for (int i = 0; i < schemes.getLength(); i++) {
					loaded[i] = readScheme((Element) schemes.item(i));
				}
				// Schemes are assigned in document order: the first one in the file becomes the
				// demo, the next four follow in this order, and any further schemes are dropped.
				RunXMLData.demo = loaded[0];
				RunXMLData.run0to5 = loaded[1];
				RunXMLData.run5to10 = loaded[2];
				RunXMLData.run10to15 = loaded[3];
				RunXMLData.run15to20 = loaded[4];
			} catch (Exception e) {
				throw new IllegalStateException("Training schemes could not be read", e);
			}
		}
	}

	private static RunXMLData.Scheme readScheme(Element element) {
		RunXMLData.Scheme scheme = new RunXMLData.Scheme();
		scheme.trainingName = element.getAttribute("name");
		NodeList lessons = element.getElementsByTagName("lesson");
		for (int i = 0; i < lessons.getLength(); i++) {
			Element lesson = (Element) lessons.item(i);
			RunXMLData.Training training = new RunXMLData.Training();
			training.trainingName = scheme.trainingName;
			training.schemeName = lesson.getAttribute("name");
			// The parent of each lesson must carry a numeric number attribute; if it doesn't,
			// parseInt throws and the whole load fails.
			training.schemeWeek = Integer.parseInt(((Element) lesson.getParentNode()).getAttribute("number"));
			NodeList steps = lesson.getElementsByTagName("step");
			for (int j = 0; j < steps.getLength(); j++) {
				RunXMLData.Step step = new RunXMLData.Step();
				step.stepName = ((Element) steps.item(j)).getAttribute("name");
				step.stepTime = Integer.parseInt(((Element) steps.item(j)).getAttribute("time"));
				training.stepList.add(step);
				training.schemeTime += step.stepTime;
			}
			scheme.trainingList.add(training);
		}
		return scheme;
	}
}
