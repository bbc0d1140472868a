/*
 * Works out which jars an upgrade should add and which it should delete, from a list of jar file
 * names and a JSON rule file. getExeJars takes duplicate-named jars out of the input, reads the
 * file's replaceItemList and checks every rule with preCheckCondition. It then passes the rules to
 * exeMulCondition, which runs each one through exeSingleCondition and merges their add and delete
 * sets. Rule conditions and per-jar delete conditions are JavaScript expressions run by the "js"
 * script engine. Jar names in them are turned into identifiers (dashes and dots become
 * underscores) and bound to version strings. mulTransferStr zero-pads each numeric part of
 * versions and quoted literals so that JS string comparison follows numeric order.
 */
package weaver.monitor.infracore.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.JarParser;

/**
 * jar包升级过程中 根据规则计算需要下载和删除的jar
 * 
 * 注意：请不要对此类中的任何public方法做变动</br>
 * 
 */
public class JarUpgradeSemanticUtil {
	/**
	 * Shared static logger for the missing-jar, matched and no-match messages written by
	 * exeSingleCondition.
	 */
	private static UpgradeLogger upLogger = new UpgradeLogger();
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private JarUpgradeSemanticUtil() {
    }
	
	/**
	 * 预检查condition条件字段语法
	 * <p>注：所涉及到的各jar名称可以带版本号或不带版本号
	 * <ol>
	 * 	<li>condition	字符串 	条件的判断逻辑，类似js语法
	 * 	<li>sourceJars	字符串列表	条件所涉及到的jar
	 * 	<li>deleteTargetJars	字典<字符串,字符串> 	要删除的jar和删除所要依赖的判断逻辑（jar均不带版本号）
	 * [0] 若sourceJar（条件判断需要的jar）字段中的jar与condition（条件逻辑详情）字段中的jar不一致则success为false<br>
	 * [1] 若condition字段为空（无条件）且deleteTargetJars为空则success为true<br>
	 * [2] 若condition字段不为空判断是语法是否合法<br>
	 * [3] 若删除处理准则里的条件不为空判断是语法是否合法<br>
	 * </br></br>
	 * </ol>
	 * @param condition
	 * @param sourceJars
	 * @param deleteTargetJars
	 * @return
	 */
	public static Map<String, Object> preCheckCondition(String condition, List<String> sourceJars, Map<String, String> deleteTargetJars) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		boolean success = false;
		// success is stored as false up front, so every early return reports failure unless a
		// branch overwrites it.
		resultMap.put("success", success);
		String msg = "";

		try{
			// [1]
			if (isEmpty(condition) && (deleteTargetJars == null || deleteTargetJars.isEmpty())) {
				// isEmpty also treats blank text and the word null (any case) as empty; with no
				// condition and no delete rules there is nothing to evaluate, so the rule passes
				// without a msg key.
				resultMap.put("success", true);
				return resultMap;
			}

			// 不能没有sourceJars
			if (!isEmpty(condition) && (sourceJars == null || sourceJars.isEmpty())) {
				// A condition with no sourceJars fails with the same mismatch message as check
				// [0].
				msg = "sourceJar（条件判断需要的Jar）字段中的jar与condition（条件逻辑详情）字段中的jar不一致！";
				resultMap.put("msg", msg);
				return resultMap;
			}

			// [0]
			if (!isEmpty(condition)) {
				for(String singleJar : sourceJars){
					// A plain substring test: every sourceJars entry must occur somewhere in
					// condition, but this loop does not catch names in condition that are missing
					// from sourceJars.
					if(condition.indexOf(singleJar) > -1){
						continue;
					}else{
						msg = "sourceJar（条件判断需要的Jar）字段中的jar与condition（条件逻辑详情）字段中的jar不一致！";
						resultMap.put("msg", msg);
						return resultMap;
					}
				}
			}

			// [2]
			Set<Entry<String, String>> entry = deleteTargetJars == null ? Collections.<String, String>emptyMap().entrySet() : deleteTargetJars.entrySet();
			Iterator<Entry<String, String>> iterator = entry.iterator();
			
			ScriptEngineManager manager = new ScriptEngineManager();	// 脚本引擎管理器
			ScriptEngine engine = manager.getEngineByName("js");	//根据脚本引擎的已注册名称获取ScriptEngine

			if (!isEmpty(condition)) {
				//把含有程序不识别的符号的jar包名称中的符号去掉
				for(String singleJar : sourceJars){
					// Dashes and dots are not allowed in a JavaScript identifier, so a name like
					// lib-core.x becomes lib_core_x before it is bound as a variable.
					String formatSingleJar = singleJar.replaceAll("-|\\.", "_");
					//如果条件中有特殊符号，也要去掉
					if(condition.contains(singleJar)){
						condition = condition.replace(singleJar, formatSingleJar);
					}
					// Values are bound as strings, so comparisons in the condition are string
					// comparisons.
					engine.put(formatSingleJar, "0");
				}
	
				// The condition is run twice, once with every jar at "0" and once at "999"; the
				// results are ignored. Any exception, including an unresolved name, goes to the
				// catch and marks the rule as a syntax error.
				engine.eval(condition);
				
				for(String singleJar : sourceJars){
					String formatSingleJar = singleJar.replaceAll("-|\\.", "_");	
					engine.put(formatSingleJar, "999");
				}
				
				engine.eval(condition);
			}

			// Delete conditions are only evaluated when sourceJars is non-empty; with no
			// sourceJars they pass unchecked.
			if( sourceJars != null && !sourceJars.isEmpty()){
				while (iterator.hasNext()) {
					Entry<String, String> entry_item = iterator.next();
					// An empty delete condition means unconditional deletion, so there is nothing
					// to evaluate.
					if (isEmpty(entry_item.getValue())) {
						continue;
					}
					// 第一次传入版本号为0
					engine.put(entry_item.getKey().replaceAll("-|\\.", "_"), "0");
					
					// Only dashes are replaced in the expression, while the bound name also has
					// its dots replaced, so a key containing dots must already be written with
					// underscores in its condition.
					engine.eval(entry_item.getValue().replaceAll("-", "_"));
					
					// 第二次传入尽量大的版本号
					engine.put(entry_item.getKey().replaceAll("-|\\.", "_"), "999");
					
					engine.eval(entry_item.getValue().replaceAll("-", "_"));
				}
			}
			//engine中的js执行报异常说明有语法不对的地方
			success = true;
		}catch(Exception e){
			// [3]
			success = false;
			// Every exception caught here, not only a ScriptException, is reported with this
			// syntax-error message.
			msg = "语法错误！";
			e.printStackTrace();
		}
		resultMap.put("success", success);
		resultMap.put("msg", msg);
		return resultMap;
	}
	
	/**
	 * 将待处理的jars、增加的jars和删除的jars处理一遍
	 * @param waitHandlejars 待处理的jars
	 * @param fullFileName  处理规则的文件地址
	 * @return  map的key为addJarSet、deleteJarSet
	 * 			addJarSet 需要增加的jar
	 * 			deleteJarSet 需要删除的jar
	 * 			duplicateJarSet 待处理jars集合中含有的重复jar
	 */
	public static Map<String, Object> getExeJars(List<String> waitHandlejars, String fullFileName){
		Map<String, Object> resultMap = new HashMap<String, Object>();
		boolean success = false;
		resultMap.put("success", success);
		String msg = "";
		// Created outside the try so it is attached to the result even after a caught exception;
		// the earlier return statements skip it.
		Set<String> duplicateJarSet = new HashSet<String>();
		try{
			// [0] 非空判断
			if(waitHandlejars == null || waitHandlejars.isEmpty() || isEmpty(fullFileName)){
				msg = "入参不合法！jars"+waitHandlejars+"	fullFileName:"+fullFileName;
				resultMap.put("msg", msg);
				return resultMap;
			}
			
			//[1]待处理的jars集合中的重名jar（例如：同一个jar相同groupId的包，如A_1.8.jar,A_1.9.2.jar）记入duplicateJarSet并从待处理集合中移除
			Map<String, List<JarVersionInfo>> duplicateJars = JarHandler.geDuplicateJars(waitHandlejars);
			
			if(duplicateJars != null && !duplicateJars.isEmpty()){
				// Flattens every version listed under every duplicated name into full jar file
				// names, skipping null or empty names.
				List<String> jarNames = duplicateJars.values().stream().filter(Objects::nonNull).flatMap(Collection::stream)
						.map(JarVersionInfo::getJarName).filter(Objects::nonNull)
						.filter(jarName -> !jarName.isEmpty())
						.collect(Collectors.toList());
				
				duplicateJarSet.addAll(jarNames);
				// removeAll changes the caller's list, so the list must be modifiable; every name
				// collected above is removed, and no version of a duplicated jar stays.
				waitHandlejars.removeAll(duplicateJarSet);
			}
			
			// [2] 找到文件地址下的规则的文件
			File file = new File(fullFileName);
			if(!file.exists()){
				msg = "目录不存在!	fullFileName:"+fullFileName;
				resultMap.put("msg", msg);
				return resultMap;
			}else{// 找到规则文件
				// 此时获取的是json格式的规则
				// 	 替换规则
				String replaceRuleStr = FileUtil.readFileContentByPath(fullFileName);
				
				Map<String, Object> replaceRuleMap = null;
				try{
					// [3] 将Json转换成Map
					replaceRuleMap = JsonUtil.toObjectMap(replaceRuleStr);
				}catch(Exception e){
					msg = "replaceRule文件的json格式错误！文件："+fullFileName;
					resultMap.put("msg", msg);
					return resultMap;
				}
				// [4] 这里replaceItemList是个list,所有的替换规则都在这里
				List replaceItemList = (ArrayList)replaceRuleMap.get("replaceItemList");
				Iterator iterator = replaceItemList.iterator();
				Map itemMap = null;
				boolean preCheck = false;
				Map<String, Object> preCheckMap = null;
				while(iterator.hasNext()){
					Object object = iterator.next();
					itemMap = (HashMap)object;
					List sourceJars = (List)itemMap.get("sourceJars");
					String condition = (String)itemMap.get("condition");
					Map deleteTargetJars = (Map)itemMap.get("deleteTargetJars");
					// All rules are checked before any is run, so one bad rule stops the whole
					// run; its check map is returned as is, without duplicateJarSet.
					preCheckMap = preCheckCondition(condition, sourceJars, deleteTargetJars);
					preCheck = (boolean)preCheckMap.get("success");
					if(!preCheck){
						return preCheckMap;
					}
				}
				
				// [4]	按照规则的优先级，一条一条规则遍历
				resultMap = exeMulCondition(waitHandlejars, replaceItemList);
			}
		}catch(Exception e){
			// An exception while reading, casting or running rules leaves success false and adds
			// the exception text to msg.
			e.printStackTrace();
			resultMap.put("msg", "规则处理失败！文件：" + fullFileName + "	" + e);
		}

		resultMap.put("duplicateJarSet", duplicateJarSet);
		return resultMap;
	}

	/**
	 * Runs every rule against the same jar list and unions the results; a rule that returns an
	 * empty map adds nothing. The first set seen for each key becomes the accumulator and is
	 * changed by later addAll calls. A jar added by one rule and deleted by another appears in
	 * both sets. success is set to true after the loop even if some rules were skipped because of
	 * errors.
	 */
	private static Map<String, Object> exeMulCondition(List<String> waitHandlejars, List replaceItemList){
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Iterator iterator = replaceItemList.iterator();
		Map itemMap = null;
		Map<String, Object> singleMap = null;
		while(iterator.hasNext()){
			Object object = iterator.next();
			itemMap = (HashMap)object;
			singleMap = exeSingleCondition(waitHandlejars, itemMap);
			if(resultMap.containsKey("addJarSet")){
				if(singleMap.containsKey("addJarSet")){
					Set<String> addJarSet = (Set<String>)resultMap.get("addJarSet");
					Set<String> addJarSetTemp = (Set<String>)singleMap.get("addJarSet");
					addJarSet.addAll(addJarSetTemp);
					resultMap.put("addJarSet", addJarSet);
				}
			}else{
				if(singleMap.containsKey("addJarSet")){
					resultMap.put("addJarSet", singleMap.get("addJarSet"));
				}
			}
			
			if(resultMap.containsKey("deleteJarSet")){
				if(singleMap.containsKey("deleteJarSet")){
					Set<String> deleteJarSet = (Set<String>)resultMap.get("deleteJarSet");
					Set<String> deleteJarSetTemp = (Set<String>)singleMap.get("deleteJarSet");
					deleteJarSet.addAll(deleteJarSetTemp);
					resultMap.put("deleteJarSet", deleteJarSet);
				}
			}else{
				if(singleMap.containsKey("deleteJarSet")){
					resultMap.put("deleteJarSet", singleMap.get("deleteJarSet"));
				}
			}
		}
		resultMap.put("success", true);
		return resultMap;
	}
	
	/**
	 * 对待处理的jar执行单条替换规则
	 */

	private static Map<String, Object> exeSingleCondition(List<String> waitHandlejars, Map replaceRuleMap) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Set<String> deleteJarSet = new HashSet<String>();
		Set<String> addJarSet = new HashSet<String>();
		try{
			// 需要校验的jar
			List<String> sourceJarsInRule = (List) replaceRuleMap.get("sourceJars");
			//传入的condition
			String condition = (String) replaceRuleMap.get("condition");

			// Every source jar found in the condition gets renamed.
			for (String sourceJar : sourceJarsInRule) {
				if (condition.contains(sourceJar)) {
					// The identifier form matches the variable names that exeMulJs binds for these
					// jars.
					condition = condition.replace(sourceJar, sourceJar.replaceAll("-|\\.", "_"));
				}
			}
			
			//删除
			Map deleteTargetJars = replaceRuleMap.get("deleteTargetJars") == null ? Collections.emptyMap() : (Map) replaceRuleMap.get("deleteTargetJars");
			//新增
			List addTargetJars = (ArrayList) replaceRuleMap.get("addTargetJars");
			
			// Maps each waiting jar to its parsed JarVersionInfo, keyed by getJar(); names in
			// sourceJars and deleteTargetJars are looked up against that key.
			Map<String, JarVersionInfo> waitHandlejarsMap = new HashMap<String, JarVersionInfo>();
			for(String realJar : waitHandlejars){
				String jarName = realJar;
				Map<String, List<JarVersionInfo>> m = JarParser.parse(Arrays.asList(jarName));
				// Each jar is parsed on its own, so only the first version of the single entry
				// matters.
				JarVersionInfo jarVersionInfo = m.entrySet().iterator().next().getValue().get(0);
				waitHandlejarsMap.put(jarVersionInfo.getJar(), jarVersionInfo);
			}
			// With no condition the rule always applies: all addTargetJars are added, and each
			// delete target is decided below.
			if (isEmpty(condition)) {
				// 构造list,填充需要新增的jar集合
				addJarSet.addAll(addTargetJars);
				
				Set<Entry<String, String>> entry = deleteTargetJars.entrySet();
				Iterator<Entry<String, String>> iterator = entry.iterator();
				while (iterator.hasNext()) {
					Entry<String, String> entry_item = iterator.next();
					// An empty delete condition deletes the target outright, but only if that jar
					// is in the waiting list; the full file name from getJarName is stored, not
					// the rule key.
					if (isEmpty(entry_item.getValue()) && waitHandlejarsMap.containsKey(entry_item.getKey())) {
						String finalJar = waitHandlejarsMap.get(entry_item.getKey()).getJarName();
						deleteJarSet.add(finalJar);
						continue;
					}
					
					// The target's version is padded in exeJs, as in exeMulJs.
					if (waitHandlejarsMap.containsKey(entry_item.getKey()) && exeJs(entry_item.getValue(), entry_item.getKey(), waitHandlejarsMap.get(entry_item.getKey()).getOriginalVersion())) {
						String finalJar = waitHandlejarsMap.get(entry_item.getKey()).getJarName();
						deleteJarSet.add(finalJar);
					}
				}
				
				// 判断结果放入resultMap
				resultMap.put("deleteJarSet", deleteJarSet);
				resultMap.put("addJarSet", addJarSet);
				return resultMap;
			}
	
			if (!isEmpty(condition)) {
			
				//表达式的判断条件中包含的jars
				Map<String, JarVersionInfo> waitHandleJarsMap4Rules = new HashMap<String, JarVersionInfo>();
				
				//所有的jars必须存在
				for (String sourceJar : sourceJarsInRule) {
					// Every source jar must be present; one missing jar skips the whole rule with
					// an empty map, so it adds and deletes nothing.
					JarVersionInfo jvi = waitHandlejarsMap.get(sourceJar);
					if (null!=jvi){
						waitHandleJarsMap4Rules.put(sourceJar, jvi);	
					}else{
						upLogger.info("jarRuleReplace["+condition+"]"+",didn't find" + "Jars" + "["+sourceJar+"]");
						return new HashMap<String, Object>();
					}
				}
				
				// Used only in log lines; each entry reads as name -> version.
				List<String> jarNamesWithVersion = waitHandleJarsMap4Rules.values().stream().map(jarVersionInfo->jarVersionInfo.getJarName()+" -> "+jarVersionInfo.getOriginalVersion()).collect(Collectors.toList());
				
				//包含的jars必须都满足js表达式的判断条件
				Boolean conditionExe = false;
				try {
					// Each source jar is bound to its padded version; an error is logged and
					// rethrown, and the outer catch turns it into an empty result.
					conditionExe = exeMulJs(condition, waitHandleJarsMap4Rules);
				}catch(Exception e) {
					e.printStackTrace();
					String errorMsg = "jarRuleReplace[" + 
							condition + "]" + 
							",findJars" +
							"[" + String.join(",", jarNamesWithVersion) + "]" +
							",Exception " + 
							e.getMessage();
					upLogger.info(errorMsg);
					throw new Exception(errorMsg);
				}
				
				// A false condition returns empty sets, so neither add nor delete targets apply.
				if (!conditionExe) {
					upLogger.info("jarRuleReplace["+condition+"]"+",findJars"+"["+String.join(",", jarNamesWithVersion)+"]"+",don't match");
					resultMap.put("deleteJarSet", deleteJarSet);
					resultMap.put("addJarSet", addJarSet);
					return resultMap;
				}
				
				// 通过条件判断的话
				// 构造list,填充需要新增的jar集合
				upLogger.info("jarRuleReplace["+condition+"]"+",findJars"+"["+String.join(",", jarNamesWithVersion)+"]"+",matched");
				// From here on, the same add and delete logic as the no-condition branch, run only
				// after the condition has matched.
				addJarSet.addAll(addTargetJars);
				Set<Entry<String, String>> entry = deleteTargetJars.entrySet();
				Iterator<Entry<String, String>> iterator = entry.iterator();
				while (iterator.hasNext()) {
					Entry<String, String> entry_item = iterator.next();
					if (isEmpty(entry_item.getValue()) && waitHandlejarsMap.containsKey(entry_item.getKey())) {
						String finalJar = waitHandlejarsMap.get(entry_item.getKey()).getJarName();
						deleteJarSet.add(finalJar);
						continue;
					}
					
					if (waitHandlejarsMap.containsKey(entry_item.getKey()) && exeJs(entry_item.getValue(), entry_item.getKey(), waitHandlejarsMap.get(entry_item.getKey()).getOriginalVersion())) {
						String finalJar = waitHandlejarsMap.get(entry_item.getKey()).getJarName();
						deleteJarSet.add(finalJar);
					}
				}
				
				// 判断结果放入resultMap
				resultMap.put("deleteJarSet", deleteJarSet);
				resultMap.put("addJarSet", addJarSet);
				return resultMap;
			}
		}catch(Exception e){
			e.printStackTrace();
			return resultMap;
		}
		
		return resultMap;
	}
	
	/**
	 * Evaluates one delete condition with one variable, the target's identifier name, bound to its
	 * padded version; an empty expression returns true. Example: jarA < "1.10" with version 1.9
	 * binds jarA to "00001.00009" and the literal becomes "00001.00010", so the result is true.
	 */
	private static boolean exeJs(String jsContent, String engineKey, String engineValue) throws ScriptException {
		ScriptEngineManager manager = new ScriptEngineManager();	// 脚本引擎管理器
		ScriptEngine engine = manager.getEngineByName("js");	// 根据脚本引擎的已注册名称获取ScriptEngine
		
		if (!isEmpty(jsContent)) {
			jsContent = jsContent.replaceAll("-", "_");
			engine.put(engineKey.replaceAll("-|\\.", "_"), mulTransferStr(engineValue));
			// Quoted version literals get the same padding as the bound version.
			String[] evalValus = jsContent.split("\"", -1);
			StringBuffer sb = new StringBuffer();
			for (String string : evalValus) {
				sb.append(mulTransferStr(string)).append("\"");
			}
			// Cuts the extra quote added after the last segment.
			jsContent = sb.substring(0, sb.length() - 1);
			// The cast needs a boolean result; any other result throws a ClassCastException, which
			// ends up in exeSingleCondition's catch.
			boolean exeResult = (boolean) engine.eval(jsContent);
			return exeResult;
		}
		return true;
	}
	
	/**
	 * Like exeJs, but binds every source jar of the rule at once and removes dashes from the
	 * condition instead of replacing them. The source jar names were already rewritten to
	 * underscores by exeSingleCondition, so they still match the bound names.
	 */
	private static boolean exeMulJs(String condition, Map<String, JarVersionInfo> waitHandleJarsMap4Rules) throws ScriptException {
		ScriptEngineManager manager = new ScriptEngineManager();	// 脚本引擎管理器
		ScriptEngine engine = manager.getEngineByName("js");	// 根据脚本引擎的已注册名称获取ScriptEngine
		
		if (!isEmpty(condition)) {
			condition = condition.replace("-", "");
			Set<Entry<String, JarVersionInfo>> entry = waitHandleJarsMap4Rules.entrySet();
			Iterator<Entry<String, JarVersionInfo>> iterator = entry.iterator();
			while(iterator.hasNext()) {
				Entry<String, JarVersionInfo> entry_item = iterator.next();
				JarVersionInfo engineValue = entry_item.getValue();
				// An original version such as 2.3.0.RELEASE is bound as "00002.00003.00000." (see
				// mulTransferStr).
				String version = mulTransferStr(engineValue.getOriginalVersion());
				engine.put(entry_item.getKey().replaceAll("-|\\.", "_"), version);
			}
			
			String[] evalValus = condition.split("\"", -1);
			StringBuffer sb = new StringBuffer();
			for (String string : evalValus) {
				string = mulTransferStr(string);
				sb.append(string).append("\"");
			}
			// Drops the one extra quote added after the last segment.
			condition = sb.toString().substring(0, sb.toString().length() - 1);
			
			boolean exeResult =(boolean) engine.eval(condition);
			return exeResult;
		}
		return true;
	}
	
	/**
	 * Trace for 2.3.0.RELEASE: the dot pass gives 00002.00003.00000.RELEASE. The RELEASE pass then
	 * gets a single segment ending in a dot, because split drops trailing empty strings, and
	 * cutting the final separator leaves 00002.00003.00000.
	 */
	private static String mulTransferStr(String content) {
		content = transferStr(content, ".");
		content = transferStr(content, "hotfix");
		content = transferStr(content, "RELEASE");
		content = transferStr(content,"Final");
	return content;
}
	
	/**
	 * Left-pads each part that parses as a number to five characters and joins the parts with
	 * splitStr. Parts of five or more characters are kept as they are. The equal width makes JS
	 * string comparison order parts such as 9 and 10 correctly (00009 < 00010).
	 */
	private static String transferStr(String content, String splitStr) {
		StringBuffer sb = new StringBuffer();
		String[] contents = content.split(splitStr);
		// split takes a regular expression, in which a bare dot matches any character, so the dot
		// separator is split again in escaped form.
		if (".".equals(splitStr)) {
			contents = content.split("\\.");
		}
		for (String string : contents) {
			if (isNumber(string)) {
				switch (string.length()) {
				case 1:
					string = "0000".concat(string);
					break;
				case 2:
					string = "000".concat(string);
					break;
				case 3:
					string = "00".concat(string);
					break;
				case 4:
					string = "0".concat(string);
					break;
				default:
					break;
			}
			} 
			sb.append(string).append(splitStr);
		}
		// Removes the separator added after the last part; empty content gives one empty part, and
		// the result is empty.
		return sb.toString().substring(0, sb.toString().length()-splitStr.length());
	}
	
	// 判断是否是数值类型
	public static boolean isNumber(String str) {
		// Anything Double.parseDouble accepts counts, including a sign or exponent such as 1e3;
		// surrounding whitespace is ignored.
		try {
			Double.parseDouble(str);
		}catch(NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	/*
	 * 已废弃
	 */
	@SuppressWarnings({ "unused" })
	private static boolean exeMulJs_bak(String jsContent, Map<String, String> engineMap) throws ScriptException {
		ScriptEngineManager manager = new ScriptEngineManager();	// 脚本引擎管理器
		ScriptEngine engine = manager.getEngineByName("js");	// 根据脚本引擎的已注册名称获取ScriptEngine
		
		if (!isEmpty(jsContent)) {
			jsContent = jsContent.replace("-", "");
			Set<Entry<String, String>> entry = engineMap.entrySet();
			Iterator<Entry<String, String>> iterator = entry.iterator();
			while(iterator.hasNext()) {
				Entry<String, String> entry_item = iterator.next();
				engine.put(entry_item.getKey().replace("-", ""), entry_item.getValue().replace("-", ""));
			}
			boolean exeResult = (boolean) engine.eval(jsContent);
			return exeResult;
		}
		return true;
	}
	
	private static final boolean isEmpty(String value) {
        // Null, blank, or the word null in any case all count as empty.
        return value == null || ("").equals(value.trim())||"null".equals(value.trim().toLowerCase());
    }
	
	public static void main(String[] args) throws ScriptException {
		// An ArrayList, because getExeJars removes duplicate jars from this list in place.
		List<String> jars = new ArrayList<>();
		jars.add("weaver-project-api-2.3.0.RELEASE.jar");
    	jars.add("weaver-meeting-api-2.3.0.RELEASE.jar");
    	
		
		jars.add("jarC.jar");
		jars.add("nacos-server-1.0.0.RELEASE.jar");
		jars.add("weaver-project-api-1.2.jar");
		// If the rule file does not exist, the map holds only success false and a msg.
		Map<String, Object> jarMap = getExeJars(jars, "D:\\DEMO\\json.txt");
		System.out.println("获取所需jar:"+jarMap.toString());
	}
}
