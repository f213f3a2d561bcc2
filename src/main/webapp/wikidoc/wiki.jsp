<%-- The skin: WikiServlet forwards every page here, with the page's parts as request attributes. --%>
<%@ page contentType="text/html; charset=EUC-JP" pageEncoding="UTF-8" %>
<%@ taglib uri="/WEB-INF/wiki.tld" prefix="wiki" %>
<%
String pageName = (String) request.getAttribute("pageName");
if (pageName == null) pageName = "";
String attachList = (String) request.getAttribute("attachList");
%>
<!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=EUC-JP">
<title><%= request.getAttribute("title") %></title>
<style>.diff_added { color: blue } .diff_removed { color: red }</style>
</head>
<body>
<div>
[ <a href="?cmd=edit&amp;page=<%= pageName %>">編集</a>
| <a href="?cmd=diff&amp;page=<%= pageName %>">差分</a>
| <a href="?cmd=backup&amp;page=<%= pageName %>">バックアップ</a>
| <a href="?plugin=attach&amp;pcmd=upload&amp;page=<%= pageName %>">添付</a> ]
[ <a href="?plugin=newpage">新規</a>
| <a href="?cmd=list">一覧</a>
| <a href="?cmd=search">単語検索</a>
| <a href="?RecentChanges">最終更新</a> ]
</div>
<table width="100%"><tr>
<td valign="top" width="180"><wiki:wiki>#include(MenuBar)</wiki:wiki></td>
<td valign="top">
<h1><%= request.getAttribute("pageSearch") %></h1>
<%= request.getAttribute("body") %>
<% if (attachList != null && attachList.length() > 0) { %><hr>添付ファイル: <%= attachList %><% } %>
<%= request.getAttribute("footnote") %>
</td></tr></table>
</body>
</html>
