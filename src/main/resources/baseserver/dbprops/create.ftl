<html>
<head><title>New database property</title></head>
<body>
<h1>New database property</h1>
<form method="post" action="dbprops" enctype="application/x-www-form-urlencoded">
Name <input name="property-name"> Value <input name="property-value">
<input type="submit" value="Add">
</form>
</body>
</html>
