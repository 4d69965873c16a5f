/*
 * Reads a WSDL document with the javax.wsdl reader and records, for every operation of every
 * binding, a map of its message parts by name. Construction reads the definition and then parses
 * it into a map of operation name to parameter map. A part found only in the input message is an
 * IN parameter and a part found only in the output is OUT; a part name found in both becomes
 * INOUT.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

public class WsdlParser {
	
	/**
	 * Maps operation name to a HashMap of part name to OperationParam; filled once by the
	 * constructor.
	 */
	private HashMap _operationsList = new HashMap();
	private Definition _definition;

	public WsdlParser(String wsdlFile) throws WSDLException{
		init(wsdlFile);
		parseOperations();	
	}
	
	/**
	 * readWSDL reports failures as WSDLException, and a null definition is turned into one too, so
	 * the constructor either gets a definition or throws.
	 */
	private void init(String wsdlURI) throws WSDLException {  

		WSDLFactory wsdlFactory = WSDLFactory.newInstance();
		  
		WSDLReader wsdlReader = wsdlFactory.newWSDLReader();  

		_definition = wsdlReader.readWSDL(wsdlURI);

		if (_definition == null)
			throw new WSDLException("PARSER_ERROR", "No Definition file");
	       
	}

	/**
	 * Walks all bindings; an operation name that recurs in a later binding replaces the earlier
	 * entry.
	 */
	private void parseOperations(){

		Map bindingsMap = _definition.getBindings(); 

		Collection inputBindings = bindingsMap.values(); 
		List bindingOperList;
		Binding bind;
		Iterator bindingIter = inputBindings.iterator();
		while (bindingIter.hasNext()) {
			bind = (Binding)bindingIter.next();
			bindingOperList = bind.getBindingOperations(); 
			for (int i=0; i<bindingOperList.size(); i++){
				BindingOperation bindOper = (BindingOperation)bindingOperList.get(i);
				String operationName = bindOper.getName();

				// Passing null to getOrderedParts returns every part of the input message.
				List partsInputList = bindOper.getOperation().getInput().getMessage().getOrderedParts(null);
				HashMap paramsList = new HashMap();
				
				// The parameter map is stored before it is filled, so the parts added below are
				// visible through the stored entry.
				_operationsList.put(operationName, paramsList);
				
				for (int j=0; j<partsInputList.size(); j++){
					Part part = (Part)partsInputList.get(j);
					String name = part.getName();
					QName  elem = part.getElementName();
					OperationParam param = new OperationParam(name, null , elem, OperationParam.IN_PARAM);
					paramsList.put(name, param);
				}

				// One-way operations have no output message, so their parameters stay IN only.
				if (bindOper.getOperation().getOutput() == null)
					continue;
				List partsOutputList = bindOper.getOperation().getOutput().getMessage().getOrderedParts(null);
				for (int j=0; j<partsOutputList.size(); j++){
					Part part = (Part)partsOutputList.get(j);
					String name = part.getName();
					QName  elem = part.getElementName();
					// An output part with the same name as an input part changes that parameter's
					// direction to INOUT instead of adding another entry.
					OperationParam param = (OperationParam) paramsList.get(name);
					if (param == null){
						param = new OperationParam(name, null, elem, OperationParam.OUT_PARAM);
					}
					else{
						param.setDirection(OperationParam.INOUT_PARAM);
					}
					paramsList.put(name, param);
				}
			}
		}
		
	
	}

	/**
	 * Returns the internal map itself, not a copy, so changes by callers affect this parser's
	 * data.
	 */
	public HashMap getOperations() {
		return _operationsList;
	}
}
