// 页面共用：表单提交到 body 的 data-base 下的处理器；带 data-list 的表单把返回的列表填入表格
function act(form) {
    return document.body.dataset.base + '/' + form.dataset.act;
}

function show(table, data) {
    var rows = Array.isArray(data) ? data : (data && data.list) || (data == null ? [] : [data]);
    if (rows.length && rows[0].child) rows = rows[0].child;
    if (rows.length && typeof rows[0] !== 'object') rows = rows.map(function (v) { return {value: v}; });
    table.innerHTML = '';
    if (data && data.totalCount !== undefined) table.createCaption().textContent = '共 ' + data.totalCount + ' 条';
    if (!rows.length) return;
    var cols = Object.keys(rows[0]).filter(function (c) { return typeof rows[0][c] !== 'object' || rows[0][c] === null; });
    [cols].concat(rows.map(function (r) { return cols.map(function (c) { return r[c] == null ? '' : r[c]; }); }))
        .forEach(function (cells) {
            var tr = table.insertRow();
            cells.forEach(function (v) { tr.insertCell().textContent = v; });
        });
}

function run(form) {
    var body = new URLSearchParams(new FormData(form));
    if (form.getAttribute('method') === 'get') {
        location.href = act(form) + '?' + body;
        return;
    }
    fetch(act(form), {method: 'POST', body: body}).then(function (r) { return r.json(); }).then(function (r) {
        if (form.dataset.list) {
            show(document.getElementById(form.dataset.list), r.data !== undefined ? r.data : r);
        } else {
            document.getElementById('msg').textContent = r.msg;
            document.querySelectorAll('form[data-list]').forEach(run);
        }
    });
}

document.addEventListener('submit', function (e) {
    e.preventDefault();
    run(e.target);
});
addEventListener('load', function () {
    document.querySelectorAll('form[data-list]').forEach(run);
});
