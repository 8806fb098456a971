/* Form design editor: the design is the inner HTML of the list #formsort, one <li> per field.
   A click selects a field; the buttons add, remove and move fields. */
const formEditor = {
    list() {
        return document.getElementById('formsort');
    },
    selected() {
        return this.list().querySelector('li.selected');
    },
    select(li) {
        const old = this.selected();
        if (old) old.classList.remove('selected');
        li.classList.add('selected');
    },
    add(label) {
        const li = document.createElement('li');
        li.textContent = label;
        this.list().appendChild(li);
        this.select(li);
    },
    remove() {
        const li = this.selected();
        if (li) li.remove();
    },
    up() {
        const li = this.selected();
        if (li && li.previousElementSibling) li.parentNode.insertBefore(li, li.previousElementSibling);
    },
    down() {
        const li = this.selected();
        if (li && li.nextElementSibling) li.parentNode.insertBefore(li.nextElementSibling, li);
    },
    /* The design without the selection mark */
    getDesign() {
        const copy = this.list().cloneNode(true);
        copy.querySelectorAll('li').forEach(li => {
            li.classList.remove('selected');
            if (!li.classList.length) li.removeAttribute('class');
        });
        return copy.innerHTML;
    },
    setDesign(html) {
        this.list().innerHTML = html || '';
    }
};

document.addEventListener('DOMContentLoaded', () => {
    const list = formEditor.list();
    list.onclick = e => { if (e.target.tagName === 'LI') formEditor.select(e.target); };
    const style = document.head.appendChild(document.createElement('style'));
    style.textContent = '#formsort li.selected { background: #cde; }';
});
